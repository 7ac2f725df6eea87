// Stand-in for Minecraft 1.20.1 ServerCommandSource (intermediary class_2168).
package net.minecraft;

import java.util.function.Supplier;

import host.Out;
import net.minecraft.server.MinecraftServer;

/** Who runs a command: server, entity (maybe a player) and permission level. */
public class class_2168 implements class_2172 {
    private final MinecraftServer server;
    private final class_1297 entity;
    private final int level;

    public class_2168(MinecraftServer server, class_1297 entity, int level) {
        this.server = server;
        this.entity = entity;
        this.level = level;
    }

    @Override
    public boolean method_9259(int level) {
        return this.level >= level;
    }

    /** getServer. */
    public MinecraftServer method_9211() {
        return server;
    }

    /** getPlayer: the player running the command, or null. */
    public class_3222 method_44023() {
        return entity instanceof class_3222 player ? player : null;
    }

    /** sendFeedback(text supplier, broadcastToOps): shown in chat. */
    public void method_9226(Supplier<class_2561> feedbackSupplier, boolean broadcastToOps) {
        Out.chat(feedbackSupplier.get().getString());
    }
}
