// Stand-in for Minecraft 1.20.1 Nameable (intermediary class_1275).
package net.minecraft;

/** Something that can carry a custom name. */
public interface class_1275 {
    /** getCustomName: the custom name, or null. */
    class_2561 method_5797();

    /** hasCustomName. */
    default boolean method_16914() {
        return method_5797() != null;
    }
}
