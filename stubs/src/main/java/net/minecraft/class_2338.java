// Stand-in for Minecraft 1.20.1 BlockPos (intermediary class_2338).
package net.minecraft;

/** An integer block position. */
public class class_2338 extends class_2382 {
    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    /** BlockPos.add(int,int,int). */
    public class_2338 method_10069(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
    }

    public class_2338 hostOffset(class_2350 dir) {
        return hostOffset(dir, 1);
    }

    public class_2338 hostOffset(class_2350 dir, int n) {
        return method_10069(dir.hostOffsetX() * n, dir.hostOffsetY() * n, dir.hostOffsetZ() * n);
    }

    public class_2338 hostUp() {
        return method_10069(0, 1, 0);
    }

    /** A block position that can be moved (BlockPos.Mutable). */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public class_2338 method_10069(int dx, int dy, int dz) {
            return new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
        }
    }
}
