// Stand-in for Fabric API's ClientPlayNetworking (net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.InProcessNetwork;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

/** Client side of custom payload networking (carried in-process, see {@link InProcessNetwork}). */
public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    /** Receives packets on a channel from the server; false if the channel already has a receiver. */
    public static boolean registerGlobalReceiver(class_2960 channelName, PlayChannelHandler channelHandler) {
        return InProcessNetwork.registerClientReceiver(channelName, channelHandler);
    }

    /** Queues a packet (a copy of the buffer's readable bytes) for the server; only while in game. */
    public static void send(class_2960 channelName, class_2540 buf) {
        InProcessNetwork.sendToServer(channelName, buf);
    }

    /** Handles a packet from the server. */
    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
