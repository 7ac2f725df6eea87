// Stand-in for Minecraft 1.20.1 TickableSoundInstance (intermediary class_1117).
package net.minecraft;

/** A sound updated every client tick until it is done. */
public interface class_1117 extends class_1113 {
    /** tick. */
    void method_16896();

    /** True once the sound should stop. */
    boolean hostIsDone();
}
