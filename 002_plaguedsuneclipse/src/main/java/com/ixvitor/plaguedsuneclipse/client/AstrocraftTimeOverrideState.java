/*
 * Keeps a client-side override of planet time, with a reason string and optional forced solar and
 * lunar eclipse strengths. enable() turns on the override and sets the time and reason,
 * setPlanetTime() changes the time only while enabled, and disable() clears the reason and both
 * forced strengths. Forced strengths are stored independently of the enabled flag.
 */
package com.ixvitor.plaguedsuneclipse.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class AstrocraftTimeOverrideState {
    private AstrocraftTimeOverrideState() {}

    private static volatile boolean enabled;
    private static volatile double planetTime;
    private static volatile String reason;

    // Optional: forced eclipse strengths in the 0..1 scale.
    // Negative means "unset".
    private static volatile double forcedSolarStrength01 = -1.0;
    /**
     * Readers should treat any negative value as "no forced lunar strength".
     */
    private static volatile double forcedLunarStrength01 = -1.0;

    public static boolean isEnabled() {
        return enabled;
    }

    public static double getPlanetTime() {
        return planetTime;
    }

    public static String getReason() {
        return reason;
    }

    public static void disable() {
        enabled = false;
        reason = null;
        forcedSolarStrength01 = -1.0;
        forcedLunarStrength01 = -1.0;
    }

    /**
     * Leaves the forced strengths untouched, so any left over from setForcedStrength persist until
     * disable() resets them.
     */
    public static void enable(double planetTimeValue, String reasonValue) {
        enabled = true;
        planetTime = planetTimeValue;
        reason = reasonValue;
    }

    public static void setPlanetTime(double planetTimeValue) {
        // Calls made while disabled are dropped, so enable() must come first.
        if (!enabled) return;
        planetTime = planetTimeValue;
    }

    /**
     * Force the displayed/applied eclipse strength (0..1) for solar/lunar.
     */
    public static void setForcedStrength(double solarStrength01, double lunarStrength01) {
        forcedSolarStrength01 = sanitize01OrNeg(solarStrength01);
        forcedLunarStrength01 = sanitize01OrNeg(lunarStrength01);
    }

    public static double getForcedSolarStrength01() {
        return forcedSolarStrength01;
    }

    public static double getForcedLunarStrength01() {
        return forcedLunarStrength01;
    }

    /**
     * Any negative input becomes exactly -1.0 (unset). For example, NaN gives -1.0, -0.3 gives
     * -1.0, 1.7 is clamped to 1.0, and 0.4 is kept.
     */
    private static double sanitize01OrNeg(double v) {
        if (!Double.isFinite(v)) return -1.0;
        if (v < 0.0) return -1.0;
        if (v > 1.0) return 1.0;
        return v;
    }
}
