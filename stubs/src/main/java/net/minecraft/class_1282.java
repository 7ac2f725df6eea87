// Stand-in for Minecraft 1.20.1 DamageSource (intermediary class_1282).
package net.minecraft;

/** A cause of damage: its damage type id. */
public class class_1282 {
    private final class_2960 type;

    public class_1282(class_2960 type) {
        this.type = type;
    }

    /** Whether the damage type is in that damage type tag. */
    public boolean method_48789(class_6862<?> tag) {
        return tag.hostContains(type);
    }
}
