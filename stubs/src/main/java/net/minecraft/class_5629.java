// Stand-in for Minecraft 1.20.1 EntityTrackingListener (intermediary class_5629).
package net.minecraft;

/** Something packets about tracked entities are sent to (a player's connection). */
public interface class_5629 {
    /** sendPacket. */
    void method_14364(class_2596<?> packet);
}
