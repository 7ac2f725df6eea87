// Stand-in for Minecraft 1.20.1 BlockRenderView (intermediary class_1920).
package net.minecraft;

/** A block view that knows about sky light. */
public interface class_1920 extends class_1922 {
    /** isSkyVisible: true when nothing but air is above the position in a sky-lit dimension. */
    boolean method_8311(class_2338 pos);
}
