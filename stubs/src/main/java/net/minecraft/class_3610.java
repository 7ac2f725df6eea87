// Stand-in for Minecraft 1.20.1 FluidState (intermediary class_3610).
package net.minecraft;

/** The fluid in a block: none, or a fluid id (lava). */
public final class class_3610 {
    public static final class_3610 hostEmpty = new class_3610(null);
    public static final class_3610 hostLava = new class_3610(new class_2960("lava"));

    private final class_2960 fluid;

    private class_3610(class_2960 fluid) {
        this.fluid = fluid;
    }

    public boolean method_15769() {
        return fluid == null;
    }
}
