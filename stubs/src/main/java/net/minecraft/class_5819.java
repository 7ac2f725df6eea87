// Stand-in for Minecraft 1.20.1 Random (intermediary class_5819).
package net.minecraft;

/** A seedable random source. */
public class class_5819 {
    /**
     * Backed by java.util.Random here; in the game Random is an interface.
     */
    private final java.util.Random random;

    protected class_5819(long seed) {
        this.random = new java.util.Random(seed);
    }

    public static class_5819 hostCreate() {
        return new class_5819(System.nanoTime() ^ 0x5DEECE66DL);
    }

    public static class_5819 hostCreate(long seed) {
        return new class_5819(seed);
    }

    public int method_43048(int bound) {
        return random.nextInt(bound);
    }

    public float method_43057() {
        return random.nextFloat();
    }
}
