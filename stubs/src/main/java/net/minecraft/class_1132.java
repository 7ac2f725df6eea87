// Stand-in for Minecraft 1.20.1 IntegratedServer (intermediary class_1132).
package net.minecraft;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** The singleplayer server that runs inside the client's process. */
public class class_1132 extends MinecraftServer {
    public class_1132(Path gameDir) {
        super(gameDir);
    }
}
