// Stand-in for Minecraft 1.20.1 VertexConsumerProvider (intermediary class_4597).
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;

/** Hands out a vertex consumer per render layer. */
public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    /**
     * Immediate: keeps one buffer per layer; drawing a layer hands its finished vertices to the frame record
     * (what the frame drew: layer, texture and vertex count).
     */
    class class_4598 implements class_4597 {
        private final Map<class_1921, HostBuffer> open = new LinkedHashMap<>();
        private final List<HostDraw> drawn = new ArrayList<>();

        public class_4598() {
        }

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            return open.computeIfAbsent(layer, k -> new HostBuffer());
        }

        /** draw(layer): draws what was written for that layer. */
        public void method_22994(class_1921 layer) {
            HostBuffer buffer = open.remove(layer);
            if (buffer != null && buffer.vertices > 0) {
                drawn.add(new HostDraw(layer, buffer.vertices));
            }
        }

        /** Draws every layer that still has vertices. */
        public void hostDrawAll() {
            for (class_1921 layer : new ArrayList<>(open.keySet())) {
                method_22994(layer);
            }
        }

        /** The draws since the last call, then forgets them. */
        public List<HostDraw> hostTakeDraws() {
            List<HostDraw> list = new ArrayList<>(drawn);
            drawn.clear();
            return list;
        }
    }

    /** One draw of a layer. */
    record HostDraw(class_1921 layer, int vertices) {
    }

    /** A recording buffer: counts complete vertices. */
    final class HostBuffer implements class_4588 {
        int vertices;

        @Override
        public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
            return this;
        }

        @Override
        public class_4588 method_22915(float red, float green, float blue, float alpha) {
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            return this;
        }

        @Override
        public class_4588 method_22922(int overlay) {
            return this;
        }

        @Override
        public class_4588 method_22916(int light) {
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }

        @Override
        public void method_1344() {
            vertices++;
        }
    }
}
