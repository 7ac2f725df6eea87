// Stand-in for Minecraft 1.20.1 WorldTimeUpdateS2CPacket (intermediary class_2761).
package net.minecraft;

/** Tells a client the world's time and time of day (negative time of day: the daylight cycle is off). */
public class class_2761 implements class_2596<Object> {
    private final long time;
    private final long timeOfDay;

    public class_2761(long time, long timeOfDay, boolean doDaylightCycle) {
        this.time = time;
        long t = timeOfDay;
        if (!doDaylightCycle) {
            t = -t;
            if (t == 0L) {
                t = -1L;
            }
        }
        this.timeOfDay = t;
    }

    public long hostTime() {
        return time;
    }

    /** The time of day as sent: negative when the daylight cycle is off. */
    public long hostTimeOfDay() {
        return timeOfDay;
    }
}
