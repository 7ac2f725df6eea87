// Stand-in for Minecraft 1.20.1 BlockRotation (intermediary class_2470).
package net.minecraft;

/** A rotation around the vertical axis by a multiple of 90°. */
public enum class_2470 {
    field_11467(0),
    field_11464(2);

    private final int quarterTurns;

    class_2470(int quarterTurns) {
        this.quarterTurns = quarterTurns;
    }

    /** Rotates a direction clockwise (seen from above); up and down stay. */
    public class_2350 method_10503(class_2350 dir) {
        class_2350 d = dir;
        for (int i = 0; i < quarterTurns; i++) {
            d = d.hostRotateYClockwise();
        }
        return d;
    }
}
