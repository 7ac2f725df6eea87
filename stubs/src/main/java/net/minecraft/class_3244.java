// Stand-in for Minecraft 1.20.1 ServerPlayNetworkHandler (intermediary class_3244).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/** A player's connection on the server; packets sent to it wait in an outbox the client side may drain. */
public class class_3244 implements class_5629 {
    private static final int OUTBOX_LIMIT = 256;

    /** player. */
    public class_3222 field_14140;
    private final MinecraftServer server;
    private final Deque<class_2596<?>> outbox = new ArrayDeque<>();

    public class_3244(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.field_14140 = player;
    }

    @Override
    public void method_14364(class_2596<?> packet) {
        if (outbox.size() >= OUTBOX_LIMIT) {
            outbox.removeFirst();
        }
        outbox.addLast(packet);
    }

    /** The packets sent since the last call, oldest first. */
    public List<class_2596<?>> hostDrainPackets() {
        List<class_2596<?>> packets = new ArrayList<>(outbox);
        outbox.clear();
        return packets;
    }

    public MinecraftServer hostServer() {
        return server;
    }
}
