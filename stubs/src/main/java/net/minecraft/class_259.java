// Stand-in for Minecraft 1.20.1 VoxelShapes (intermediary class_259).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Shape factories: empty, full cube, cuboid, union. */
public final class class_259 {
    private static final class_265 EMPTY = new class_265(List.of());
    private static final class_265 FULL_CUBE = new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));

    public static class_265 method_1073() {
        return EMPTY;
    }

    public static class_265 hostFullCube() {
        return FULL_CUBE;
    }

    /** A one-box shape; any coordinates are accepted. */
    public static class_265 method_1081(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new class_265(List.of(new class_238(x1, y1, z1, x2, y2, z2)));
    }

    /** Both shapes' boxes. */
    public static class_265 method_1084(class_265 a, class_265 b) {
        if (a.method_1110()) {
            return b;
        }
        if (b.method_1110()) {
            return a;
        }
        List<class_238> all = new ArrayList<>(a.hostBoxes());
        all.addAll(b.hostBoxes());
        return new class_265(all);
    }

    /** Receives the boxes of a shape (VoxelShapes.BoxConsumer). */
    @FunctionalInterface
    public interface class_260 {
        void hostConsume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
