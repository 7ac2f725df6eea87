// Stand-in for Minecraft 1.20.1 MutableText (intermediary class_5250).
package net.minecraft;

/** A text holding a plain string. */
public class class_5250 implements class_2561 {
    private final String content;

    public class_5250(String string) {
        this.content = string == null ? "" : string;
    }

    @Override
    public String getString() {
        return content;
    }
}
