// Stand-in for Minecraft 1.20.1 DamageTypeTags (intermediary class_8103).
package net.minecraft;

/** Damage type tags (members are damage type ids). */
public final class class_8103 {
    private static final class_2960 REGISTRY = new class_2960("damage_type");

    /**
     * Members are fixed in code here; the game loads tag members from data packs.
     */
    public static final class_6862<class_1282> field_42246 = class_6862.<class_1282>hostOf(REGISTRY, new class_2960("is_fire"))
            .hostAdd(new class_2960("in_fire")).hostAdd(new class_2960("on_fire")).hostAdd(new class_2960("lava"))
            .hostAdd(new class_2960("hot_floor")).hostAdd(new class_2960("fireball"))
            .hostAdd(new class_2960("unattributed_fireball"));
}
