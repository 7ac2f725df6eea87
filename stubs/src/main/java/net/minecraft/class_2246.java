// Stand-in for Minecraft 1.20.1 Blocks (intermediary class_2246).
package net.minecraft;

/** The vanilla blocks the stand-ins use, registered in the BLOCK registry with their tags. */
public final class class_2246 {
    /** AIR. */
    public static final class_2248 field_10124 = register("air", new class_2248(class_4970.class_2251.hostCreate().hostAir()));
    /** GRASS_BLOCK. */
    public static final class_2248 field_10219 = register("grass_block", new class_2500(class_4970.class_2251.hostCreate()));
    /** DIRT. */
    public static final class_2248 field_10566 = register("dirt", new class_2248(class_4970.class_2251.hostCreate()));
    /** IRON_BLOCK. */
    public static final class_2248 field_10085 = register("iron_block", new class_2248(class_4970.class_2251.hostCreate()));

    static {
        // Blocks read by id only: the world layers, lava, the items of class_1802, the starter house template.
        register("stone", new class_2248(class_4970.class_2251.hostCreate()));
        register("bedrock", new class_2248(class_4970.class_2251.hostCreate()));
        register("netherrack", new class_2248(class_4970.class_2251.hostCreate()));
        register("lava", new class_2248(class_4970.class_2251.hostCreate().hostNoCollision().hostReplaceable().hostFluid(class_3610.hostLava)));
        register("oak_log", new class_2248(class_4970.class_2251.hostCreate()));
        register("oak_leaves", new class_2248(class_4970.class_2251.hostCreate().hostNonOpaque()));
        register("oak_planks", new class_2248(class_4970.class_2251.hostCreate()));
        // Tag members are added in code here; Minecraft loads block tags from data packs.
        class_3481.field_15475.hostAdd(new class_2960("oak_log"));
        class_3481.field_15503.hostAdd(new class_2960("oak_leaves"));
    }

    private static class_2248 register(String path, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, new class_2960(path), block);
    }
}
