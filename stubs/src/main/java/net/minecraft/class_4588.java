// Stand-in for Minecraft 1.20.1 VertexConsumer (intermediary class_4588).
package net.minecraft;

import org.joml.Matrix4f;

/** Takes vertices element by element; {@code next()} ends a vertex. */
public interface class_4588 {
    /** vertex(matrix, x, y, z): the position transformed by the matrix. */
    class_4588 method_22918(Matrix4f matrix, float x, float y, float z);

    /** color(r, g, b, a). */
    class_4588 method_22915(float red, float green, float blue, float alpha);

    /** texture(u, v). */
    class_4588 method_22913(float u, float v);

    /** overlay(packed uv). */
    class_4588 method_22922(int overlay);

    /** light(packed uv). */
    class_4588 method_22916(int light);

    /** normal(x, y, z). */
    class_4588 method_22914(float x, float y, float z);

    /** next: the vertex is complete. */
    void method_1344();
}
