// Stand-in for Minecraft 1.20.1 BlockView (intermediary class_1922).
package net.minecraft;

/** Something blocks can be read from. */
public interface class_1922 extends class_5539 {
    /** getBlockState. */
    class_2680 method_8320(class_2338 pos);
}
