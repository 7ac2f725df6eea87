// Stand-in for Minecraft 1.20.1 Properties (intermediary class_2741).
package net.minecraft;

import java.util.List;

/** Shared block state properties. */
public final class class_2741 {
    /** facing: north, east, south, west, up, down. */
    public static final class_2753 field_12525 = new class_2753("facing", List.of(class_2350.field_11043, class_2350.field_11034,
            class_2350.field_11035, class_2350.field_11039, class_2350.field_11036, class_2350.field_11033));
}
