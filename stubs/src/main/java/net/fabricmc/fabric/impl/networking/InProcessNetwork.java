// Stand-in for Fabric API's networking implementation: the connection between the server and the client in one process.
package net.fabricmc.fabric.impl.networking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Carries custom payload packets between the server and the one client in this process. Senders queue a copy
 * of the buffer; {@link #hostDrain()} hands each packet to the receiver registered for its channel on the
 * other side. The client's player is the one passed to {@link #hostJoined}; from then on the server may send
 * to it on the channels the client has receivers for, and the client may send to the server.
 */
public final class InProcessNetwork {
    private static final Logger LOGGER = LoggerFactory.getLogger("InProcessNetwork");
    /** Stops a drain that never empties (two handlers answering each other forever). */
    private static final int MAX_PACKETS_PER_DRAIN = 100_000;

    private static final Map<String, ServerPlayNetworking.PlayChannelHandler> SERVER_RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<String, ClientPlayNetworking.PlayChannelHandler> CLIENT_RECEIVERS = new ConcurrentHashMap<>();
    private static final Queue<Packet> TO_CLIENT = new ConcurrentLinkedQueue<>();
    private static final Queue<Packet> TO_SERVER = new ConcurrentLinkedQueue<>();

    private static volatile class_310 client;
    private static volatile class_3222 joinedPlayer;

    /** The sender handed to receivers and {@code ServerPlayConnectionEvents.JOIN} listeners. */
    public static final PacketSender SENDER = new PacketSender() {
    };

    private InProcessNetwork() {
    }

    private record Packet(class_2960 channel, class_2540 buf) {
    }

    private static String key(class_2960 channel) {
        return channel.method_12836() + ":" + channel.method_12832();
    }

    // ---- host methods ------------------------------------------------------------------------------------

    /** The client that receives the server's packets. */
    public static void hostSetClient(class_310 minecraftClient) {
        client = minecraftClient;
    }

    /** The client's player has joined: the play connection exists from now on. */
    public static void hostJoined(class_3222 player) {
        joinedPlayer = player;
    }

    /** Delivers every queued packet, both ways, until no packet is left. */
    public static void hostDrain() {
        int delivered = 0;
        while (delivered < MAX_PACKETS_PER_DRAIN) {
            Packet packet = TO_CLIENT.poll();
            if (packet != null) {
                deliverToClient(packet);
                delivered++;
                continue;
            }
            packet = TO_SERVER.poll();
            if (packet != null) {
                deliverToServer(packet);
                delivered++;
                continue;
            }
            return;
        }
        LOGGER.warn("Stopped delivering packets after {}; {} to the client and {} to the server still queued",
                delivered, TO_CLIENT.size(), TO_SERVER.size());
    }

    // ---- used by ServerPlayNetworking / ClientPlayNetworking -----------------------------------------------

    public static boolean registerServerReceiver(class_2960 channel, ServerPlayNetworking.PlayChannelHandler handler) {
        return SERVER_RECEIVERS.putIfAbsent(key(channel), handler) == null;
    }

    public static boolean registerClientReceiver(class_2960 channel, ClientPlayNetworking.PlayChannelHandler handler) {
        return CLIENT_RECEIVERS.putIfAbsent(key(channel), handler) == null;
    }

    public static boolean canSendToClient(class_3222 player, class_2960 channel) {
        return player != null && player == joinedPlayer && CLIENT_RECEIVERS.containsKey(key(channel));
    }

    public static void sendToClient(class_3222 player, class_2960 channel, class_2540 buf) {
        // Fabric sends to any player's own connection. Here, packets for any player other than the
        // joined one are dropped.
        if (player == null || player != joinedPlayer) {
            LOGGER.debug("Dropped packet {}: player has no connected client", key(channel));
            return;
        }
        TO_CLIENT.add(new Packet(channel, buf.hostCopy()));
    }

    public static void sendToServer(class_2960 channel, class_2540 buf) {
        if (joinedPlayer == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        TO_SERVER.add(new Packet(channel, buf.hostCopy()));
    }

    // ---- delivery ----------------------------------------------------------------------------------------

    private static void deliverToClient(Packet packet) {
        class_310 target = client;
        ClientPlayNetworking.PlayChannelHandler handler = CLIENT_RECEIVERS.get(key(packet.channel()));
        if (target == null || handler == null) {
            LOGGER.debug("No client receiver for packet {}", key(packet.channel()));
            return;
        }
        try {
            handler.receive(target, target.method_1562(), packet.buf(), SENDER);
        } catch (RuntimeException e) {
            LOGGER.error("Client receiver of {} failed", key(packet.channel()), e);
        }
    }

    private static void deliverToServer(Packet packet) {
        class_3222 player = joinedPlayer;
        ServerPlayNetworking.PlayChannelHandler handler = SERVER_RECEIVERS.get(key(packet.channel()));
        if (player == null || handler == null) {
            LOGGER.debug("No server receiver for packet {}", key(packet.channel()));
            return;
        }
        MinecraftServer server = player.method_5682();
        try {
            handler.receive(server, player, player.field_13987, packet.buf(), SENDER);
        } catch (RuntimeException e) {
            LOGGER.error("Server receiver of {} failed", key(packet.channel()), e);
        }
    }
}
