// Stand-in for Minecraft 1.20.1 ServerCommandSource (intermediary class_2168).
package net.minecraft;

import java.util.function.Supplier;

import host.Out;
import net.minecraft.server.MinecraftServer;

/** Who runs a command: server, world, position, entity (maybe a player), name and permission level. */
public class class_2168 implements class_2172 {
    private final MinecraftServer server;
    private final class_3218 world;
    private final class_243 position;
    private final class_1297 entity;
    private final String name;
    private final int level;

    public class_2168(MinecraftServer server, class_3218 world, class_243 position, class_1297 entity, String name,
            int level) {
        this.server = server;
        this.world = world;
        this.position = position;
        this.entity = entity;
        this.name = name;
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

    /** An error line in chat. */
    public void hostSendError(class_2561 message) {
        Out.chat(message.getString());
    }

    public class_3218 hostWorld() {
        return world;
    }

    public class_243 hostPosition() {
        return position;
    }

    public class_1297 hostEntity() {
        return entity;
    }

    public String hostName() {
        return name;
    }
}
