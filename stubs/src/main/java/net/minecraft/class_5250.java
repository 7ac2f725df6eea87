// Stand-in for Minecraft 1.20.1 MutableText (intermediary class_5250).
package net.minecraft;

/** A text that can be appended to; styling calls keep the text unchanged. */
public class class_5250 implements class_2561 {
    private final StringBuilder content;

    public class_5250(String string) {
        this.content = new StringBuilder(string == null ? "" : string);
    }

    @Override
    public String getString() {
        return content.toString();
    }

    /** Appends another text. */
    public class_5250 hostAppend(class_2561 other) {
        content.append(other.getString());
        return this;
    }

    /** Appends a string. */
    public class_5250 hostAppend(String other) {
        content.append(other);
        return this;
    }

    /** Sets a style: texts carry no style here, so the text is returned as is. */
    public class_5250 hostStyled(class_2583 style) {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5250 other && getString().equals(other.getString());
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    @Override
    public String toString() {
        return getString();
    }
}
