// Stand-in for Minecraft 1.20.1 RenderLayer (intermediary class_1921).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * A render layer: a name and the render phases it sets up (the vertex format and draw mode are not kept). The
 * members code outside the package builds layers with (of, MultiPhaseParameters and its builder) are public.
 */
public class class_1921 extends class_4668 {
    private static final class_1921 CUTOUT = method_24049("cutout", class_290.hostBLOCK, class_293.class_5596.hostQUADS,
            131072, true, false, class_4688.method_23598().method_23608(field_21383).method_23617(true));

    public class_1921(String name) {
        super(name);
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
        return hostPhaseName();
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

        @Override
        public String toString() {
            return "RenderLayer[" + hostName() + ":" + phases + "]";
        }
    }

    /** MultiPhaseParameters: the phases of a layer. */
    public static final class class_4688 {
        final class_4668.class_5942 program;
        final class_4668.class_5939 texture;
        final class_4668.class_4685 transparency;
        final class_4668.class_4671 cull;
        final class_4668.class_4676 lightmap;
        final class_4668.class_4679 overlay;
        final class_4668.class_4672 depthTest;
        final class_4668.class_4686 writeMaskState;
        final boolean outline;

        class_4688(class_4689 b, boolean outline) {
            this.program = b.program;
            this.texture = b.texture;
            this.transparency = b.transparency;
            this.cull = b.cull;
            this.lightmap = b.lightmap;
            this.overlay = b.overlay;
            this.depthTest = b.depthTest;
            this.writeMaskState = b.writeMaskState;
            this.outline = outline;
        }

        /** builder. */
        public static class_4689 method_23598() {
            return new class_4689();
        }

        public List<class_4668> hostPhases() {
            List<class_4668> list = new ArrayList<>();
            for (class_4668 p : new class_4668[] {program, texture, transparency, cull, lightmap, overlay, depthTest,
                    writeMaskState}) {
                if (p != null) {
                    list.add(p);
                }
            }
            return list;
        }

        @Override
        public String toString() {
            return hostPhases() + (outline ? " outline" : "");
        }

        /** Builder of MultiPhaseParameters. */
        public static final class class_4689 {
            private class_4668.class_5942 program;
            private class_4668.class_5939 texture;
            private class_4668.class_4685 transparency;
            private class_4668.class_4671 cull;
            private class_4668.class_4676 lightmap;
            private class_4668.class_4679 overlay;
            private class_4668.class_4672 depthTest;
            private class_4668.class_4686 writeMaskState;

            class_4689() {
            }

            /** program. */
            public class_4689 method_34578(class_4668.class_5942 program) {
                this.program = program;
                return this;
            }

            /** texture. */
            public class_4689 method_34577(class_4668.class_5939 texture) {
                this.texture = texture;
                return this;
            }

            /** transparency. */
            public class_4689 method_23615(class_4668.class_4685 transparency) {
                this.transparency = transparency;
                return this;
            }

            /** cull. */
            public class_4689 method_23603(class_4668.class_4671 cull) {
                this.cull = cull;
                return this;
            }

            /** lightmap. */
            public class_4689 method_23608(class_4668.class_4676 lightmap) {
                this.lightmap = lightmap;
                return this;
            }

            /** overlay. */
            public class_4689 method_23611(class_4668.class_4679 overlay) {
                this.overlay = overlay;
                return this;
            }

            /** depthTest. */
            public class_4689 method_23604(class_4668.class_4672 depthTest) {
                this.depthTest = depthTest;
                return this;
            }

            /** writeMaskState. */
            public class_4689 method_23616(class_4668.class_4686 writeMaskState) {
                this.writeMaskState = writeMaskState;
                return this;
            }

            /** build(affectsOutline). */
            public class_4688 method_23617(boolean affectsOutline) {
                return new class_4688(this, affectsOutline);
            }
        }
    }
}
