// Stand-in for Minecraft 1.20.1 DamageSources (intermediary class_8109).
package net.minecraft;

/** Factory of damage sources by damage type. */
public class class_8109 {
    private final class_1282 generic = hostOf("generic");
    private final class_1282 onFire = hostOf("on_fire");
    private final class_1282 lava = hostOf("lava");

    /**
     * Takes no arguments here; the game's takes the dynamic registry manager.
     */
    public class_8109() {
    }

    public class_1282 method_48830() {
        return generic;
    }

    public class_1282 hostOnFire() {
        return onFire;
    }

    public class_1282 hostLava() {
        return lava;
    }

    /** A source of the vanilla damage type with that path. */
    public static class_1282 hostOf(String typePath) {
        return new class_1282(new class_2960(typePath));
    }
}
