// Stand-in for Minecraft 1.20.1 Items (intermediary class_1802).
package net.minecraft;

/** The vanilla items the stand-ins use, registered in the ITEM registry (plus the vanilla blocks' items). */
public final class class_1802 {
    /** AIR. */
    public static final class_1792 field_8162 = register("air", new class_1747(class_2246.field_10124, new class_1792.class_1793()));
    /** ROTTEN_FLESH (a food). */
    public static final class_1792 field_8511 = register("rotten_flesh", new class_1792(new class_1792.class_1793().hostFood()));

    static {
        for (String path : new String[] {"stone", "grass_block", "dirt", "bedrock", "iron_block", "netherrack", "oak_log", "oak_leaves"}) {
            class_2960 id = new class_2960(path);
            register(path, new class_1747(class_7923.field_41175.method_10223(id), new class_1792.class_1793()));
        }
    }

    private static class_1792 register(String path, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, new class_2960(path), item);
    }
}
