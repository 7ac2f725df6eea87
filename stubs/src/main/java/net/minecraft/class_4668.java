// Stand-in for Minecraft 1.20.1 RenderPhase (intermediary class_4668).
package net.minecraft;

/**
 * One piece of render state a render layer switches on (shader program, texture, transparency, ...), known
 * by its name. The constants and nested types are public so code outside the package can build layers.
 */
public class class_4668 {
    /** ENTITY_TRANSLUCENT_PROGRAM. */
    public static final class_5942 field_29407 = new class_5942("rendertype_entity_translucent");
    /** TRANSLUCENT_TRANSPARENCY. */
    public static final class_4685 field_21370 = new class_4685("translucent_transparency");
    /** DISABLE_CULLING. */
    public static final class_4671 field_21345 = new class_4671("cull", false);
    /** ENABLE_LIGHTMAP. */
    public static final class_4676 field_21383 = new class_4676("lightmap", true);
    /** ENABLE_OVERLAY_COLOR. */
    public static final class_4679 field_21385 = new class_4679("overlay", true);
    /** LEQUAL_DEPTH_TEST. */
    public static final class_4672 field_21348 = new class_4672("<=");
    /** COLOR_MASK. */
    public static final class_4686 field_21350 = new class_4686("write_mask_state", true, false);

    private final String phaseName;

    public class_4668(String name) {
        this.phaseName = name;
    }

    public String hostPhaseName() {
        return phaseName;
    }

    @Override
    public String toString() {
        return phaseName;
    }

    /** ShaderProgram: the shader the layer draws with. */
    public static class class_5942 extends class_4668 {
        public class_5942(String programName) {
            super("shader[" + programName + "]");
        }
    }

    /** TextureBase: a texture binding (none by default). */
    public static class class_5939 extends class_4668 {
        public class_5939(String name) {
            super(name);
        }

        /** The bound texture id, or null. */
        public class_2960 hostTexture() {
            return null;
        }
    }

    /** Texture: one texture by id, with blur and mipmap flags. */
    public static class class_4683 extends class_5939 {
        private final class_2960 id;

        public class_4683(class_2960 id, boolean blur, boolean mipmap) {
            super("texture[" + id + "(blur=" + blur + ", mipmap=" + mipmap + ")]");
            this.id = id;
        }

        @Override
        public class_2960 hostTexture() {
            return id;
        }
    }

    /** Transparency: a blend mode. */
    public static class class_4685 extends class_4668 {
        public class_4685(String name) {
            super(name);
        }
    }

    /** A phase that is either on or off. */
    public static class HostToggle extends class_4668 {
        public HostToggle(String name, boolean enabled) {
            super(name + "[" + enabled + "]");
        }
    }

    /** Cull: back-face culling on or off. */
    public static class class_4671 extends HostToggle {
        public class_4671(String name, boolean culling) {
            super(name, culling);
        }
    }

    /** Lightmap: light map on or off. */
    public static class class_4676 extends HostToggle {
        public class_4676(String name, boolean lightmap) {
            super(name, lightmap);
        }
    }

    /** Overlay: overlay colour on or off. */
    public static class class_4679 extends HostToggle {
        public class_4679(String name, boolean overlay) {
            super(name, overlay);
        }
    }

    /** DepthTest: a depth comparison. */
    public static class class_4672 extends class_4668 {
        public class_4672(String function) {
            super("depth_test[" + function + "]");
        }
    }

    /** WriteMaskState: whether colour and depth are written. */
    public static class class_4686 extends class_4668 {
        public class_4686(String name, boolean color, boolean depth) {
            super(name + "[color=" + color + ", depth=" + depth + "]");
        }
    }
}
