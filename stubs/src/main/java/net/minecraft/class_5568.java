// Stand-in for Minecraft 1.20.1 EntityLike (intermediary class_5568).
package net.minecraft;

import java.util.UUID;

/** Something that lives in a world's entity list: an id, a UUID and a block position. */
public interface class_5568 {
    /** getId: the network id of the entity. */
    int method_5628();

    /** getUuid. */
    UUID method_5667();

    /** getBlockPos: the block the entity's feet are in. */
    class_2338 method_24515();
}
