// Stand-in for Minecraft 1.20.1 ServerWorldAccess (intermediary class_5425).
package net.minecraft;

/** A world access on the server side. */
public interface class_5425 extends class_1936 {
}
