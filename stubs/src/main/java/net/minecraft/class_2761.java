// Stand-in for Minecraft 1.20.1 WorldTimeUpdateS2CPacket (intermediary class_2761).
package net.minecraft;

/** Tells a client the world's time and time of day (negative time of day: the daylight cycle is off). */
public class class_2761 implements class_2596<Object> {
    public class_2761(long time, long timeOfDay, boolean doDaylightCycle) {
    }
}
