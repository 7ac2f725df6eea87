// Stand-in for Minecraft 1.20.1 RenderLayer (intermediary class_1921).
package net.minecraft;

/**
 * A render layer: a name and the texture its phases bind (the other phases, the vertex format and draw mode are
 * not kept). The members code outside the package builds layers with (of, MultiPhaseParameters and its builder)
 * are public.
 */
public class class_1921 extends class_4668 {
    private static final class_1921 CUTOUT = new class_4687("cutout", class_4688.method_23598().method_23617(true));

    private final String name;

    public class_1921(String name) {
        this.name = name;
    }

    /** getCutout: the layer for blocks with fully transparent parts. */
    public static class_1921 method_23581() {
        return CUTOUT;
    }

    /** of: a layer made of the given phases. */
    public static class_4687 method_24049(String name, class_293 vertexFormat, class_293.class_5596 drawMode,
            int expectedBufferSize, boolean hasCrumbling, boolean translucent, class_4688 phases) {
        return new class_4687(name, phases);
    }

    public String hostName() {
        return name;
    }

    /** The texture this layer binds, or null. */
    public class_2960 hostTexture() {
        return null;
    }

    /** MultiPhase: a layer built from MultiPhaseParameters. */
    public static final class class_4687 extends class_1921 {
        private final class_4688 phases;

        class_4687(String name, class_4688 phases) {
            super(name);
            this.phases = phases;
        }

        @Override
        public class_2960 hostTexture() {
            return phases.texture == null ? null : phases.texture.hostTexture();
        }
    }

    /** MultiPhaseParameters: the phases of a layer, of which only the texture is kept. */
    public static final class class_4688 {
        final class_4668.class_5939 texture;

        class_4688(class_4689 b) {
            this.texture = b.texture;
        }

        /** builder. */
        public static class_4689 method_23598() {
            return new class_4689();
        }

        /** Builder of MultiPhaseParameters. */
        public static final class class_4689 {
            private class_4668.class_5939 texture;

            class_4689() {
            }

            /** program. */
            public class_4689 method_34578(class_4668.class_5942 program) {
                return this;
            }

            /** texture. */
            public class_4689 method_34577(class_4668.class_5939 texture) {
                this.texture = texture;
                return this;
            }

            /** transparency. */
            public class_4689 method_23615(class_4668.class_4685 transparency) {
                return this;
            }

            /** cull. */
            public class_4689 method_23603(class_4668.class_4671 cull) {
                return this;
            }

            /** lightmap. */
            public class_4689 method_23608(class_4668.class_4676 lightmap) {
                return this;
            }

            /** overlay. */
            public class_4689 method_23611(class_4668.class_4679 overlay) {
                return this;
            }

            /** depthTest. */
            public class_4689 method_23604(class_4668.class_4672 depthTest) {
                return this;
            }

            /** writeMaskState. */
            public class_4689 method_23616(class_4668.class_4686 writeMaskState) {
                return this;
            }

            /** build(affectsOutline). */
            public class_4688 method_23617(boolean affectsOutline) {
                return new class_4688(this);
            }
        }
    }
}
