// Stand-in for Minecraft 1.20.1 ModifiableWorld (intermediary class_1945).
package net.minecraft;

/** A world that blocks and entities can be put into. */
public interface class_1945 {
    /** setBlockState(pos, state): true when the block changed. */
    boolean method_8501(class_2338 pos, class_2680 state);

    /** spawnEntity. */
    boolean method_8649(class_1297 entity);
}
