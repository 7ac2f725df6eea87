// Stand-in for Minecraft 1.20.1 Blocks (intermediary class_2246).
package net.minecraft;

/** The vanilla blocks the stand-ins use, registered in the BLOCK registry with their tags. */
public final class class_2246 {
    /** AIR. */
    public static final class_2248 field_10124 = register("air", new class_2248(class_4970.class_2251.hostCreate().hostAir()));
    /** STONE. */
    public static final class_2248 field_10340 = register("stone", new class_2248(class_4970.class_2251.hostCreate().hostStrength(1.5F, 6.0F)));
    /** GRASS_BLOCK. */
    public static final class_2248 field_10219 = register("grass_block",
            new class_2500(class_4970.class_2251.hostCreate().hostStrength(0.6F, 0.6F).hostTicksRandomly()));
    /** DIRT. */
    public static final class_2248 field_10566 = register("dirt", new class_2248(class_4970.class_2251.hostCreate().hostStrength(0.5F, 0.5F)));
    /** BEDROCK. */
    public static final class_2248 field_9987 = register("bedrock", new class_2248(class_4970.class_2251.hostCreate().hostStrength(-1.0F, 3600000.0F)));
    /** IRON_BLOCK. */
    public static final class_2248 field_10085 = register("iron_block", new class_2248(class_4970.class_2251.hostCreate().hostStrength(5.0F, 6.0F)));
    /** NETHERRACK. */
    public static final class_2248 field_10515 = register("netherrack", new class_2248(class_4970.class_2251.hostCreate().hostStrength(0.4F, 0.4F)));
    /** LAVA. */
    public static final class_2248 field_10164 = register("lava",
            new class_2248(class_4970.class_2251.hostCreate().hostNoCollision().hostReplaceable().hostFluid(class_3610.hostLava)));
    /** OAK_LOG (tag logs). */
    public static final class_2248 field_10431 = register("oak_log", new class_2248(class_4970.class_2251.hostCreate().hostStrength(2.0F, 2.0F)));
    /** OAK_LEAVES (tag leaves). */
    public static final class_2248 field_10503 = register("oak_leaves",
            new class_2248(class_4970.class_2251.hostCreate().hostStrength(0.2F, 0.2F).hostNonOpaque()));
    /** OAK_PLANKS (the starter house template is built of them). */
    public static final class_2248 hostOakPlanks = register("oak_planks", new class_2248(class_4970.class_2251.hostCreate().hostStrength(2.0F, 3.0F)));

    static {
        class_3481.field_15475.hostAdd(new class_2960("oak_log"));
        class_3481.field_15503.hostAdd(new class_2960("oak_leaves"));
    }

    private class_2246() {
    }

    private static class_2248 register(String path, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, new class_2960(path), block);
    }
}
