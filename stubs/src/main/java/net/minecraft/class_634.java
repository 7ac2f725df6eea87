// Stand-in for Minecraft 1.20.1 ClientPlayNetworkHandler (intermediary class_634).
package net.minecraft;

/** The client's end of the play connection (in process: it holds nothing). */
public class class_634 {
}
