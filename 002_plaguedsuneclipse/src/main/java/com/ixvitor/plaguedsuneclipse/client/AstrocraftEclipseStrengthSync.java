package com.ixvitor.plaguedsuneclipse.client;

import com.ixvitor.plaguedsuneclipse.net.PseNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_310;

/**
 * Client -> server sync of Astrocraft eclipse strengths.
 *
 * Uses the forced strengths while a time override is active, fresh telemetry from
 * {@code AstrocraftEclipseTelemetry} otherwise, and a throttled evaluator fallback when no
 * search or background seeding is running. A recent valid value is reused briefly when the
 * current sample is invalid.
 */
@Environment(EnvType.CLIENT)
public final class AstrocraftEclipseStrengthSync {
    /**
     * One strength packet per ten counted ticks. Ticks skipped by the early returns above are not
     * counted.
     */
    private static final int SEND_EVERY_TICKS = 10;

    /**
     * Maximum age of a telemetry sample before it is considered stale.
     */
    private static final long TELEMETRY_MAX_AGE_MILLIS = 1000L;

    private static final long FALLBACK_MIN_INTERVAL_MILLIS = 500L;

    private static int ticks;
    /**
     * One slot per Kind, indexed by ordinal, so solar and lunar fallbacks are throttled
     * independently.
     */
    private static final long[] lastFallbackMillis = new long[AstrocraftEclipseFinder.Kind.values().length];

    // Last valid measurements, reused briefly when a sample is invalid.
    private static volatile double lastSolarValid = -1.0;
    private static volatile long lastSolarValidMillis = 0L;
    private static volatile double lastLunarValid = -1.0;
    private static volatile long lastLunarValidMillis = 0L;

    // Mirrored SEARCHING state.
    private static volatile boolean searching;
    private static volatile long lastSearchStateSendMillis = 0L;

    private AstrocraftEclipseStrengthSync() {
    }

    public static void tick(class_310 client) {
        if (client == null || client.field_1724 == null || client.method_1562() == null) {
            return;
        }

        if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
            return;
        }

        ticks++;
        if ((ticks % SEND_EVERY_TICKS) != 0) {
            return;
        }

        // Mirror SEARCHING state; reassert periodically
        if (searching) {
            // Only the true state is reasserted. A false state is sent once, through setSearching.
            maybeSendSearchState(client, true, false);
        }

        AstrocraftEclipseTelemetry.Snapshot snapshot = AstrocraftEclipseTelemetry.snapshot();

        // A forced strength is used only when it is non-negative. A negative forced value falls
        // through to telemetry.
        boolean force = AstrocraftTimeOverrideState.isEnabled();
        double forcedSolar = force ? AstrocraftTimeOverrideState.getForcedSolarStrength01() : -1.0;
        double forcedLunar = force ? AstrocraftTimeOverrideState.getForcedLunarStrength01() : -1.0;

        double solar = -1.0;
        if (forcedSolar >= 0.0) {
            // Forced strength from the time override.
            solar = forcedSolar;
        } else if (snapshot.sunTextureId != null && snapshot.sunAgeMillis() <= TELEMETRY_MAX_AGE_MILLIS) {
            // clamp01 never returns a negative, so fresh telemetry always counts as valid. Only
            // the fallback path can produce -1.
            solar = clamp01(snapshot.sunOcculted);
        } else {
            solar = fallbackComputeIfAllowed(AstrocraftEclipseFinder.Kind.SOLAR);
        }
        // Fallback to last known valid if current is invalid
        if (solar < 0.0) {
            // A stale or missing previous value leaves -1, which is sent as the invalid marker.
            double reuse = reuseLastValidIfFresh(true);
            if (reuse >= 0.0) solar = reuse;
        } else {
            // Every valid value, forced ones included, refreshes the reuse cache.
            lastSolarValid = solar;
            lastSolarValidMillis = System.currentTimeMillis();
        }

        double lunar = -1.0;
        if (forcedLunar >= 0.0) {
            // Forced strength from the time override.
            lunar = forcedLunar;
        } else if (snapshot.moonTextureId != null && snapshot.moonAgeMillis() <= TELEMETRY_MAX_AGE_MILLIS) {
            lunar = clamp01(snapshot.moonInShadow);
        } else {
            lunar = fallbackComputeIfAllowed(AstrocraftEclipseFinder.Kind.LUNAR);
        }
        // Fallback to last known valid if current is invalid
        if (lunar < 0.0) {
            double reuse = reuseLastValidIfFresh(false);
            if (reuse >= 0.0) lunar = reuse;
        } else {
            lastLunarValid = lunar;
            lastLunarValidMillis = System.currentTimeMillis();
        }

        // Always sent; -1.0 marks an invalid strength.
        class_2540 buf = PacketByteBufs.create();
        // Solar is written before lunar. The receiver must read the two doubles in the same order.
        buf.writeDouble(solar);
        buf.writeDouble(lunar);
        ClientPlayNetworking.send(PseNetworking.ASTROCRAFT_ECLIPSE_STRENGTH_C2S, buf);
    }

    /**
     * Sets the SEARCHING state and sends it immediately, without throttling.
     */
    public static void setSearching(class_310 client, boolean searching) {
        AstrocraftEclipseStrengthSync.searching = searching;
        // The forced send skips the one-second throttle but still restarts it.
        maybeSendSearchState(client, searching, true);
    }

    /**
     * Sends strengths immediately (unthrottled). Negative or non-finite values are sent as -1.
     */
    public static void sendImmediate(class_310 client, double solarStrength01, double lunarStrength01) {
        if (client == null || client.field_1724 == null || client.method_1562() == null) {
            return;
        }
        class_2540 buf = PacketByteBufs.create();
        buf.writeDouble(sanitize01OrNeg(solarStrength01));
        buf.writeDouble(sanitize01OrNeg(lunarStrength01));
        ClientPlayNetworking.send(PseNetworking.ASTROCRAFT_ECLIPSE_STRENGTH_C2S, buf);
    }

    private static void maybeSendSearchState(class_310 client, boolean state, boolean force) {
        if (client == null || client.field_1724 == null || client.method_1562() == null) return;
        long now = System.currentTimeMillis();
        // Throttle periodic reassertions; forced sends go out immediately
        if (!force && (now - lastSearchStateSendMillis) < 1000L) return; // ~1 Hz
        lastSearchStateSendMillis = now;
        try {
            class_2540 sbuf = PacketByteBufs.create();
            sbuf.writeBoolean(state);
            ClientPlayNetworking.send(PseNetworking.ASTROCRAFT_ECLIPSE_SEARCH_STATE_C2S, sbuf);
        } catch (Throwable ignored) {
        }
    }

    private static double fallbackComputeIfAllowed(AstrocraftEclipseFinder.Kind kind) {
        // No fallback while a search or background seeding is running
        try {
            // A check that throws is ignored and does not block the fallback.
            if (AstrocraftEclipseLockTask.isAnySearchBusy()) return -1.0;
        } catch (Throwable ignored) {
        }
        try {
            if (AstrocraftEclipseBackgroundSeeder.isSeedingActive()) return -1.0;
        } catch (Throwable ignored) {
        }
        // Light client-side throttle to reduce CPU work
        long now = System.currentTimeMillis();
        if ((now - lastFallbackMillis[kind.ordinal()]) < FALLBACK_MIN_INTERVAL_MILLIS) return -1.0;
        // The slot is taken before evaluating, so a failed evaluation also uses up the 500 ms
        // interval. Calls inside it return -1 and fall back to the reused value.
        lastFallbackMillis[kind.ordinal()] = now;

        // Evaluate the strength at the current planet time
        AstrocraftEclipseFinder.Result pt = AstrocraftEclipseFinder.getCurrentPlanetTime();
        if (!pt.ok()) return -1.0;
        double strength = AstrocraftEclipseFinder.evaluateStrength(kind, pt.lockedTime());
        if (!Double.isFinite(strength)) return -1.0;
        return clamp01(strength);
    }

    private static double reuseLastValidIfFresh(boolean solar) {
        // If we have a recent valid sample (<=5s), reuse it to avoid collapsing to zero
        long now = System.currentTimeMillis();
        if (solar) {
            return (lastSolarValid >= 0.0 && (now - lastSolarValidMillis) <= 5_000L) ? lastSolarValid : -1.0;
        } else {
            return (lastLunarValid >= 0.0 && (now - lastLunarValidMillis) <= 5_000L) ? lastLunarValid : -1.0;
        }
    }

    private static double sanitize01OrNeg(double v) {
        // Unlike clamp01, invalid input maps to -1 rather than 0, so the invalid marker survives
        // into the packet.
        if (!Double.isFinite(v)) return -1.0;
        if (v < 0.0) return -1.0;
        if (v > 1.0) return 1.0;
        return v;
    }

    private static double clamp01(double v) {
        // NaN and negatives become 0, meaning no occultation, not the invalid marker.
        if (!Double.isFinite(v)) return 0.0;
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }
}
