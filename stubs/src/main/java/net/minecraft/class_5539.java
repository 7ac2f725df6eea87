// Stand-in for Minecraft 1.20.1 HeightLimitView (intermediary class_5539).
package net.minecraft;

/** The vertical range of a world. */
public interface class_5539 {
    /** getBottomY: the lowest block y. */
    int method_31607();

    /** getTopY: one above the highest block y. */
    int method_31600();
}
