// Stand-in for Minecraft 1.20.1 WorldAccess (intermediary class_1936).
package net.minecraft;

import net.minecraft.server.MinecraftServer;

/** A world seen by game logic: blocks, entities, time, server. */
public interface class_1936 extends class_1924, class_5424, class_1945 {
    /** getServer: the server of a server world, null on the client. */
    MinecraftServer method_8503();
}
