// Stand-in for Minecraft 1.20.1 GameRenderer (intermediary class_757).
package net.minecraft;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import host.Out;

/**
 * The game renderer: the camera, the field of view, and the post effect (post processor) loaded by id, whose
 * uniforms are printed after the world each frame.
 */
public class class_757 {
    private static final Logger LOGGER = LoggerFactory.getLogger("GameRenderer");
    private static final float NEAR = 0.05F;

    private final class_310 client;
    private final class_4184 camera = new class_4184();
    private class_279 postProcessor;
    private boolean postProcessorEnabled;
    private String lastUniforms;

    public class_757(class_310 client) {
        this.client = client;
    }

    public class_4184 hostCamera() {
        return camera;
    }

    /** loadPostProcessor: replaces the post effect with the one of this id; a missing or broken one leaves none. */
    public void method_3168(class_2960 id) {
        if (postProcessor != null) {
            postProcessor.close();
            postProcessor = null;
            lastUniforms = null;
        }
        try {
            postProcessor = class_279.hostLoad(id);
            postProcessorEnabled = true;
            Out.render("post effect " + id + " loaded");
        } catch (Exception e) {
            LOGGER.warn("Failed to load shader: {} ({})", id, e.toString());
            postProcessorEnabled = false;
        }
    }

    /** disablePostProcessor. */
    public void method_3207() {
        if (postProcessor != null) {
            postProcessor.close();
            Out.render("post effect off");
        }
        postProcessor = null;
        postProcessorEnabled = false;
        lastUniforms = null;
    }

    /** getPostProcessor. */
    public class_279 method_3183() {
        return postProcessor;
    }

    /** getFov: the options' field of view in degrees (70). */
    public double method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        return changingFov ? client.field_1690.hostFov() : 70.0;
    }

    /** getBasicProjectionMatrix: a perspective projection for this field of view and the window's aspect. */
    public Matrix4f method_22973(double fov) {
        class_1041 window = client.method_22683();
        float aspect = (float) window.hostFramebufferWidth() / (float) window.hostFramebufferHeight();
        return new Matrix4f().perspective((float) Math.toRadians(fov), aspect, NEAR, hostViewDistanceBlocks() * 4.0F);
    }

    public float hostViewDistanceBlocks() {
        return client.field_1690.hostViewDistance() * 16.0F;
    }

    /** The post effect after the world: prints its code-set uniforms when they changed. */
    public void hostRenderPostEffect() {
        if (postProcessor == null || !postProcessorEnabled) {
            return;
        }
        String uniforms = postProcessor.hostUniformSummary();
        if (!uniforms.isEmpty() && !uniforms.equals(lastUniforms)) {
            Out.render("post effect " + postProcessor.method_1260() + " uniforms " + uniforms);
        }
        lastUniforms = uniforms;
    }
}
