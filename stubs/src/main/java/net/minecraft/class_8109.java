// Stand-in for Minecraft 1.20.1 DamageSources (intermediary class_8109).
package net.minecraft;

/** Factory of damage sources by damage type. */
public class class_8109 {
    private final class_1282 generic = hostOf("generic");
    private final class_1282 onFire = hostOf("on_fire");
    private final class_1282 inFire = hostOf("in_fire");
    private final class_1282 lava = hostOf("lava");
    private final class_1282 lightning = hostOf("lightning_bolt");
    private final class_1282 outOfWorld = hostOf("out_of_world");

    public class_8109() {
    }

    public class_1282 method_48830() {
        return generic;
    }

    public class_1282 hostOnFire() {
        return onFire;
    }

    public class_1282 hostInFire() {
        return inFire;
    }

    public class_1282 hostLava() {
        return lava;
    }

    public class_1282 hostLightningBolt() {
        return lightning;
    }

    public class_1282 hostOutOfWorld() {
        return outOfWorld;
    }

    /** A source of the vanilla damage type with that path. */
    public static class_1282 hostOf(String typePath) {
        return new class_1282(new class_2960(typePath));
    }

    /** A source of that damage type caused by an entity. */
    public static class_1282 hostOf(String typePath, class_1297 attacker) {
        return new class_1282(new class_2960(typePath), attacker);
    }
}
