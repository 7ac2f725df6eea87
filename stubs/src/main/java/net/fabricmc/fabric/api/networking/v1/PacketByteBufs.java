// Stand-in for Fabric API's PacketByteBufs (net.fabricmc.fabric.api.networking.v1.PacketByteBufs).
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_2540;

/** Makes packet buffers. */
public final class PacketByteBufs {
    private PacketByteBufs() {
    }

    /** A new empty buffer to write a packet into. */
    public static class_2540 create() {
        return new class_2540();
    }

    /** A buffer with no content (a packet that carries nothing). */
    public static class_2540 empty() {
        return new class_2540();
    }
}
