// Stand-in for Fabric API's world render context implementation (WorldRenderContextImpl), built by the client stand-in.
package net.fabricmc.fabric.impl.client.rendering;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_638;

/** A world render context returning what it was built with. */
public final class HostWorldRenderContext implements WorldRenderContext {
    private final class_4587 matrixStack;
    private final class_4184 camera;
    private final float tickDelta;
    private final class_638 world;

    public HostWorldRenderContext(class_4587 matrixStack, class_4184 camera, float tickDelta, class_638 world) {
        this.matrixStack = matrixStack;
        this.camera = camera;
        this.tickDelta = tickDelta;
        this.world = world;
    }

    @Override
    public class_4587 matrixStack() {
        return matrixStack;
    }

    @Override
    public class_4184 camera() {
        return camera;
    }

    @Override
    public float tickDelta() {
        return tickDelta;
    }

    @Override
    public class_638 world() {
        return world;
    }
}
