// Stand-in for Astrocraft's render helpers (mod.lwhrvw.astrocraft.utils.RenderUtils).
package mod.lwhrvw.astrocraft.utils;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Small drawing helpers of Astrocraft.
 */
public final class RenderUtils {
    private RenderUtils() {
    }

    /**
     * One sky quad of half-width {@code size}, facing the observer at {@link #DISTANCE} blocks, recorded when drawn.
     */
    public static final class BufferHelper {
        /** Distance of the sky quads from the observer, in blocks. */
        public static final float DISTANCE = 100.0F;

        private final float size;
        private final float[] rgba = {1.0F, 1.0F, 1.0F, 1.0F};
        private final float[] corners = new float[12];
        private boolean drawn;

        public BufferHelper(float size) {
            this.size = size;
        }

        public BufferHelper color(float red, float green, float blue, float alpha) {
            rgba[0] = red;
            rgba[1] = green;
            rgba[2] = blue;
            rgba[3] = alpha;
            return this;
        }

        /** Half-width of the quad. */
        public float hostSize() {
            return size;
        }

        /** Transforms the four corners by the matrix and records them. */
        public void draw(Matrix4f matrix) {
            float[][] local = {{-size, DISTANCE, -size}, {size, DISTANCE, -size}, {size, DISTANCE, size}, {-size, DISTANCE, size}};
            Vector3f v = new Vector3f();
            for (int i = 0; i < 4; i++) {
                matrix.transformPosition(v.set(local[i][0], local[i][1], local[i][2]));
                corners[i * 3] = v.x;
                corners[i * 3 + 1] = v.y;
                corners[i * 3 + 2] = v.z;
            }
            drawn = true;
        }
    }
}
