// Stand-in for Minecraft 1.20.1 DimensionType (intermediary class_2874).
package net.minecraft;

/**
 * What kind of dimension a world is.
 *
 * @param hostFixedTime the time of day the sky is frozen at, or -1 when the sky follows the clock
 * @param comp_642 hasSkyLight
 * @param hostMinY lowest block y
 * @param hostHeight number of block layers
 */
public record class_2874(long hostFixedTime, boolean comp_642, int hostMinY, int hostHeight) {
    /** The overworld: sky light, y -64 to 319. */
    public static final class_2874 hostOverworld = new class_2874(-1L, true, -64, 384);
    /** The nether: no sky light, a frozen sky, y 0 to 255. */
    public static final class_2874 hostNether = new class_2874(18000L, false, 0, 256);

    /** Sky angle for a time of day: 0 at noon (6000), 0.25 at sunset, 0.5 at midnight, 0.75 at sunrise (0). */
    public float hostSkyAngle(long timeOfDay) {
        long t = hostFixedTime >= 0 ? hostFixedTime : timeOfDay;
        double f = Math.floorMod(t, 24000L) / 24000.0 - 0.25;
        if (f < 0) {
            f += 1.0;
        }
        return (float) f;
    }
}
