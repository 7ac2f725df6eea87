// Stand-in for Minecraft 1.20.1 FluidTags (intermediary class_3486).
package net.minecraft;

/** Fluid tags (members are fluid ids). */
public final class class_3486 {
    private static final class_2960 REGISTRY = new class_2960("fluid");

    public static final class_6862<class_3610> field_15518 = class_6862.<class_3610>hostOf(REGISTRY, new class_2960("lava"))
            .hostAdd(new class_2960("lava")).hostAdd(new class_2960("flowing_lava"));
}
