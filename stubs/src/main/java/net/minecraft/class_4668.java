// Stand-in for Minecraft 1.20.1 RenderPhase (intermediary class_4668).
package net.minecraft;

/**
 * One piece of render state a render layer switches on (shader program, texture, transparency, ...); of these
 * only a texture's id is kept. The constants and nested types are public so code outside the package can build layers.
 */
public class class_4668 {
    /** ENTITY_TRANSLUCENT_PROGRAM. */
    public static final class_5942 field_29407 = new class_5942();
    /** TRANSLUCENT_TRANSPARENCY. */
    public static final class_4685 field_21370 = new class_4685();
    /** DISABLE_CULLING. */
    public static final class_4671 field_21345 = new class_4671();
    /** ENABLE_LIGHTMAP. */
    public static final class_4676 field_21383 = new class_4676();
    /** ENABLE_OVERLAY_COLOR. */
    public static final class_4679 field_21385 = new class_4679();
    /** LEQUAL_DEPTH_TEST. */
    public static final class_4672 field_21348 = new class_4672();
    /** COLOR_MASK. */
    public static final class_4686 field_21350 = new class_4686();

    /** ShaderProgram: the shader the layer draws with. */
    public static class class_5942 extends class_4668 {
    }

    /** TextureBase: a texture binding (none by default). */
    public static class class_5939 extends class_4668 {
        /** The bound texture id, or null. */
        public class_2960 hostTexture() {
            return null;
        }
    }

    /** Texture: one texture by id (the blur and mipmap flags are not kept). */
    public static class class_4683 extends class_5939 {
        private final class_2960 id;

        public class_4683(class_2960 id, boolean blur, boolean mipmap) {
            this.id = id;
        }

        @Override
        public class_2960 hostTexture() {
            return id;
        }
    }

    /** Transparency: a blend mode. */
    public static class class_4685 extends class_4668 {
    }

    /** Cull: back-face culling on or off. */
    public static class class_4671 extends class_4668 {
    }

    /** Lightmap: light map on or off. */
    public static class class_4676 extends class_4668 {
    }

    /** Overlay: overlay colour on or off. */
    public static class class_4679 extends class_4668 {
    }

    /** DepthTest: a depth comparison. */
    public static class class_4672 extends class_4668 {
    }

    /** WriteMaskState: whether colour and depth are written. */
    public static class class_4686 extends class_4668 {
    }
}
