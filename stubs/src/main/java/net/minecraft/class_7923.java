// Stand-in for Minecraft 1.20.1 Registries (intermediary class_7923).
package net.minecraft;

/** The game's registries. The first lookup in any registry registers the vanilla entries the stand-ins define. */
public final class class_7923 {
    public static final class_2378<class_3414> field_41172 = new class_2378<>(new class_2960("sound_event"));
    public static final class_2378<class_1291> field_41174 = new class_2378<>(new class_2960("mob_effect"));
    public static final class_7922<class_2248> field_41175 = new class_7922<>(new class_2960("block"), new class_2960("air"));
    public static final class_7922<class_1299<?>> field_41177 = new class_7922<>(new class_2960("entity_type"), new class_2960("pig"));
    public static final class_7922<class_1792> field_41178 = new class_7922<>(new class_2960("item"), new class_2960("air"));

    private static volatile boolean booted;

    /** Makes sure the vanilla blocks, items, sounds and effects are registered (idempotent). */
    public static void hostBootstrap() {
        if (booted) {
            return;
        }
        booted = true;
        hostTouch(class_2246.field_10124);
        hostTouch(class_1802.field_8162);
        hostTouch(class_3417.field_14627);
        hostTouch(class_1294.field_5916);
    }

    private static void hostTouch(Object o) {
        // Reading a static field initialises its class, which registers its entries.
    }
}
