// Stand-in for Minecraft 1.20.1 LunarWorldView (intermediary class_5424).
package net.minecraft;

/** A world view with a sky angle. */
public interface class_5424 extends class_4538 {
    /** The time of day the sky follows. */
    long hostLunarTime();

    /** getSkyAngle: 0 at noon, 0.25 at sunset, 0.5 at midnight, 0.75 at sunrise. */
    default float method_30274(float tickDelta) {
        return method_8597().hostSkyAngle(hostLunarTime());
    }
}
