// Stand-in for Minecraft 1.20.1 SoundEvents (intermediary class_3417).
package net.minecraft;

/** Vanilla sound events named by the mod, registered in the SOUND_EVENT registry. */
public final class class_3417 {
    public static final class_3414 field_14627 = register("entity.experience_orb.pickup");
    public static final class_3414 field_14931 = register("item.totem.use");
    public static final class_3414 field_14940 = register("entity.generic.hurt");

    private static class_3414 register(String path) {
        class_2960 id = new class_2960(path);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }
}
