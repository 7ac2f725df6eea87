// Stand-in for Blaze3D RenderCall (intermediary class_4573).
package net.minecraft;

/** A job queued with {@code RenderSystem.recordRenderCall}, run later on the render thread. */
@FunctionalInterface
public interface class_4573 {
    void execute();
}
