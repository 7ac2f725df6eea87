// Stand-in for Minecraft 1.20.1 BlockPos (intermediary class_2338).
package net.minecraft;

/** An integer block position. */
public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    /** The block containing a point. */
    public static class_2338 hostOfFloored(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** BlockPos.add(int,int,int). */
    public class_2338 method_10069(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
    }

    @Override
    public class_2382 method_34592(int dx, int dy, int dz) {
        return method_10069(dx, dy, dz);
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

    public class_2338 hostDown() {
        return method_10069(0, -1, 0);
    }

    /** An immutable copy (itself unless mutable). */
    public class_2338 hostImmutable() {
        return this;
    }

    /** Packs the position into a long (26 bits x, 12 bits y, 26 bits z). */
    public long hostAsLong() {
        return ((long) method_10263() & 0x3FFFFFFL) << 38 | ((long) method_10260() & 0x3FFFFFFL) << 12 | ((long) method_10264() & 0xFFFL);
    }

    public static class_2338 hostFromLong(long packed) {
        int x = (int) (packed >> 38);
        int y = (int) (packed << 52 >> 52);
        int z = (int) (packed << 26 >> 38);
        return new class_2338(x, y, z);
    }

    /** A block position that can be moved (BlockPos.Mutable). */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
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

        @Override
        public class_2338 hostImmutable() {
            return new class_2338(method_10263(), method_10264(), method_10260());
        }
    }
}
