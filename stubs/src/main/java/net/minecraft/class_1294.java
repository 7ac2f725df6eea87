// Stand-in for Minecraft 1.20.1 StatusEffects (intermediary class_1294).
package net.minecraft;

/** Vanilla status effects named by the mod, registered in the STATUS_EFFECT registry. */
public final class class_1294 {
    public static final class_1291 field_5916 = register("nausea", 0x551D4A);
    public static final class_1291 field_5919 = register("blindness", 0x1F1F23);
    public static final class_1291 field_38092 = register("darkness", 0x292721);

    private static class_1291 register(String path, int color) {
        return class_2378.method_10230(class_7923.field_41174, new class_2960(path), new class_1291(color));
    }
}
