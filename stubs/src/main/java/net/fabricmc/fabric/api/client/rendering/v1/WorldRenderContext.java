// Stand-in for Fabric API's WorldRenderContext (net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_638;

/** What a world render listener gets: the matrices, camera, partial tick and world. */
public interface WorldRenderContext {
    class_4587 matrixStack();

    class_4184 camera();

    float tickDelta();

    class_638 world();
}
