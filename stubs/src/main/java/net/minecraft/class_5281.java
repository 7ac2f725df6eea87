// Stand-in for Minecraft 1.20.1 StructureWorldAccess (intermediary class_5281).
package net.minecraft;

/** A server world access structures are placed into. */
public interface class_5281 extends class_5425 {
    /** getSeed: the world seed. */
    long method_8412();
}
