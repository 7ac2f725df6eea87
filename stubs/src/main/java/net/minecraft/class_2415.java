// Stand-in for Minecraft 1.20.1 BlockMirror (intermediary class_2415).
package net.minecraft;

/** A mirror: none, left-right (swaps north and south) or front-back (swaps east and west). */
public enum class_2415 {
    field_11302,
    field_11300,
    field_11301;

    /** The mirrored direction. */
    public class_2350 hostApply(class_2350 dir) {
        if (this == field_11300 && (dir == class_2350.field_11043 || dir == class_2350.field_11035)) {
            return dir.method_10153();
        }
        if (this == field_11301 && (dir == class_2350.field_11039 || dir == class_2350.field_11034)) {
            return dir.method_10153();
        }
        return dir;
    }

    /** The rotation that takes the direction where this mirror takes it. */
    public class_2470 method_10345(class_2350 dir) {
        return hostApply(dir) == dir ? class_2470.field_11467 : class_2470.field_11464;
    }
}
