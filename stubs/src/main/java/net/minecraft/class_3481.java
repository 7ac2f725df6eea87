// Stand-in for Minecraft 1.20.1 BlockTags (intermediary class_3481).
package net.minecraft;

/** Block tags; the vanilla blocks add themselves to the tags they belong to. */
public final class class_3481 {
    private static final class_2960 REGISTRY = new class_2960("block");

    public static final class_6862<class_2248> field_15475 = class_6862.hostOf(REGISTRY, new class_2960("logs"));
    public static final class_6862<class_2248> field_15503 = class_6862.hostOf(REGISTRY, new class_2960("leaves"));
}
