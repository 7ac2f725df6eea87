// Stand-in for Minecraft 1.20.1 ItemConvertible (intermediary class_1935).
package net.minecraft;

/** Something that has an item form (items and blocks). */
public interface class_1935 {
    /** asItem. */
    class_1792 method_8389();
}
