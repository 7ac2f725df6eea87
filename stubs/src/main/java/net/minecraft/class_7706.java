// Stand-in for Minecraft 1.20.1 ItemGroups (intermediary class_7706).
package net.minecraft;

/** Keys of the vanilla creative tabs. */
public final class class_7706 {
    private static final class_2960 REGISTRY = new class_2960("creative_mode_tab");

    /** FUNCTIONAL (functional blocks). */
    public static final class_5321<class_1761> field_40197 = class_5321.hostOf(REGISTRY, new class_2960("functional_blocks"));
}
