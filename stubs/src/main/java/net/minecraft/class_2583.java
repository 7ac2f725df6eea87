// Stand-in for Minecraft 1.20.1 Style (intermediary class_2583).
package net.minecraft;

/** Text style; only the empty style exists in the stand-in. */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583();

    private class_2583() {
    }
}
