// Stand-in for Minecraft 1.20.1 WorldView (intermediary class_4538).
package net.minecraft;

/** A readable world: chunks, dimension, heightmaps. */
public interface class_4538 extends class_1920 {
    /** isChunkLoaded(chunkX, chunkZ); never loads anything. */
    boolean method_8393(int chunkX, int chunkZ);

    /** getDimension. */
    class_2874 method_8597();

    /** isClient. */
    boolean method_8608();

    /** getTopY(heightmap, x, z): the y just above the top block of the column for that heightmap. */
    int method_8624(class_2902.class_2903 heightmap, int x, int z);
}
