// Stand-in for Minecraft 1.20.1 Util (intermediary class_156).
package net.minecraft;

/** Utilities. */
public final class class_156 {
    /** Monotonic milliseconds. */
    public static long method_658() {
        return System.nanoTime() / 1_000_000L;
    }
}
