// Stand-in for Minecraft 1.20.1 StatusEffect (intermediary class_1291).
package net.minecraft;

/** A status effect type; its name is its id in the STATUS_EFFECT registry. */
public class class_1291 {
    public class_1291(int color) {
    }

    /** The registry id, or null when not registered. */
    public class_2960 hostId() {
        return class_7923.field_41174.method_10221(this);
    }

    @Override
    public String toString() {
        class_2960 id = hostId();
        return id != null ? id.toString() : super.toString();
    }
}
