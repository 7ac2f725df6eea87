// Stand-in for Fabric API's ServerPlayNetworking (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.InProcessNetwork;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/** Server side of custom payload networking (carried in-process, see {@link InProcessNetwork}). */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /** Receives packets on a channel from every player; false if the channel already has a receiver. */
    public static boolean registerGlobalReceiver(class_2960 channelName, PlayChannelHandler channelHandler) {
        return InProcessNetwork.registerServerReceiver(channelName, channelHandler);
    }

    /** True once the player's client has joined and announced a receiver for the channel. */
    public static boolean canSend(class_3222 player, class_2960 channelName) {
        return InProcessNetwork.canSendToClient(player, channelName);
    }

    /** Queues a packet (a copy of the buffer's readable bytes) for the player's client. */
    public static void send(class_3222 player, class_2960 channelName, class_2540 buf) {
        InProcessNetwork.sendToClient(player, channelName, buf);
    }

    /** Handles a packet from a client. */
    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf,
                PacketSender responseSender);
    }
}
