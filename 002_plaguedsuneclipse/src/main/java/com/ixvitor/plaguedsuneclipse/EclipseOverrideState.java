/*
 * Keeps process-wide solar and lunar override settings, each an enabled flag plus a strength that
 * every setter clamps into 0 to 1. The fields are volatile statics, so writes are seen across
 * threads. Each setter stores the flag and the strength as two separate writes, so a concurrent
 * reader can briefly see a new flag with the old strength.
 */
package com.ixvitor.plaguedsuneclipse;

/**
 * Global solar and lunar eclipse override state, with strengths clamped to [0,1].
 */
public final class EclipseOverrideState {
    private EclipseOverrideState() {}

    private static volatile boolean solarEnabled;
    /**
     * Both strengths start at full strength until a setter is called.
     */
    private static volatile double solarStrength = 1.0;

    private static volatile boolean lunarEnabled;
    private static volatile double lunarStrength = 1.0;

    public static boolean isSolarEnabled() {
        return solarEnabled;
    }

    public static double getSolarStrength() {
        return solarStrength;
    }

    public static boolean isLunarEnabled() {
        return lunarEnabled;
    }

    public static double getLunarStrength() {
        return lunarStrength;
    }

    public static void setSolar(boolean enabled, double strength) {
        solarEnabled = enabled;
        solarStrength = clamp01(strength);
    }

    public static void setLunar(boolean enabled, double strength) {
        lunarEnabled = enabled;
        lunarStrength = clamp01(strength);
    }

    public static void setBoth(boolean enabled, double strength) {
        setSolar(enabled, strength);
        setLunar(enabled, strength);
    }

    /**
     * For example, -0.3 becomes 0.0, 1.7 becomes 1.0, and 0.4 is kept.
     */
    private static double clamp01(double v) {
        if (v < 0.0) {
            return 0.0;
        }
        if (v > 1.0) {
            return 1.0;
        }
        return v;
    }
}
