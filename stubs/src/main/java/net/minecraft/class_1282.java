// Stand-in for Minecraft 1.20.1 DamageSource (intermediary class_1282).
package net.minecraft;

/** A cause of damage: its damage type id and, when there is one, the entity that caused it. */
public class class_1282 {
    private final class_2960 type;
    private final class_1297 attacker;

    public class_1282(class_2960 type, class_1297 attacker) {
        this.type = type;
        this.attacker = attacker;
    }

    public class_1282(class_2960 type) {
        this(type, null);
    }

    /** Whether the damage type is in that damage type tag. */
    public boolean method_48789(class_6862<?> tag) {
        return tag.hostContains(type);
    }

    public class_2960 hostType() {
        return type;
    }

    public class_1297 hostAttacker() {
        return attacker;
    }

    /** The damage type's path (e.g. "on_fire"), as Minecraft's getName gives its message id. */
    public String hostName() {
        return type.method_12832();
    }

    @Override
    public String toString() {
        return "DamageSource (" + type + ")";
    }
}
