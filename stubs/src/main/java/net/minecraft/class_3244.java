// Stand-in for Minecraft 1.20.1 ServerPlayNetworkHandler (intermediary class_3244).
package net.minecraft;

/** A player's connection on the server. */
public class class_3244 implements class_5629 {
    /** player. */
    public class_3222 field_14140;

    public class_3244(class_3222 player) {
        this.field_14140 = player;
    }

    /** sendPacket: no client reads packets here, so it is dropped. */
    @Override
    public void method_14364(class_2596<?> packet) {
    }
}
