// Stand-in for Fabric API's PacketSender (net.fabricmc.fabric.api.networking.v1.PacketSender).
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

/** Sends custom payload packets to the other side of one connection. */
public interface PacketSender {
    void sendPacket(class_2960 channel, class_2540 buf);
}
