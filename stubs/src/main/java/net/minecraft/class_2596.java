// Stand-in for Minecraft 1.20.1 Packet (intermediary class_2596).
package net.minecraft;

/** A packet; in process it is just an object handed to the receiving side. */
public interface class_2596<T> {
}
