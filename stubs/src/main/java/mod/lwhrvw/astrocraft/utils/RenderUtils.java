// Stand-in for Astrocraft's render helpers (mod.lwhrvw.astrocraft.utils.RenderUtils).
package mod.lwhrvw.astrocraft.utils;

import org.joml.Matrix4f;

/**
 * Small drawing helpers of Astrocraft.
 */
public final class RenderUtils {
    private RenderUtils() {
    }

    /**
     * One sky quad of half-width {@code size}, facing the observer at {@link #DISTANCE} blocks.
     */
    public static final class BufferHelper {
        /** Distance of the sky quads from the observer, in blocks. */
        public static final float DISTANCE = 100.0F;

        private final float size;

        public BufferHelper(float size) {
            this.size = size;
        }

        /** Half-width of the quad. */
        public float hostSize() {
            return size;
        }

        /** Draws the quad transformed by the matrix (the host keeps no vertices; the mod's mixins hook this call). */
        public void draw(Matrix4f matrix) {
        }
    }
}
