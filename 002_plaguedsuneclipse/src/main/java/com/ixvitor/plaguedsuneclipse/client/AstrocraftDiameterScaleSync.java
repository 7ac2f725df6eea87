/*
 * Runs once per client tick and writes Astrocraft's in-memory diameterScale by reflection. A
 * ritual override, when set, is applied as-is. Otherwise the scale from astrocraft.json is
 * multiplied by the SolarApocalypse sun size multiplier. lastApplied remembers the last computed
 * target, so unchanged targets cause no reflection writes. Every setter resets lastApplied, so the
 * next tick re-evaluates. The eclipse finder is forced to rebuild only when the field value
 * actually changes.
 */
package com.ixvitor.plaguedsuneclipse.client;

import java.lang.reflect.Field;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps Astrocraft's in-memory {@code Astrocraft.CONFIG.diameterScale} in sync with the
 * ritual override or, when SolarApocalypse is loaded, with its sun size multiplier.
 *
 * <p>Astrocraft's config is accessed via reflection.
 */
@Environment(EnvType.CLIENT)
public final class AstrocraftDiameterScaleSync {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/AstrocraftDiameterScaleSync");

    private static final int MIN_SCALE = 1;
    /**
     * Computed targets are clamped to 1..100,000, while the override setter rejects values of
     * 100,000 and above.
     */
    private static final int MAX_SCALE = 100_000;

    private static boolean enabled = true;
    /**
     * Integer.MIN_VALUE is never equal to a clamped target, so resetting to it guarantees that the
     * next tick attempts a write.
     */
    private static int lastApplied = Integer.MIN_VALUE;
    /**
     * This holds the last unscaled baseline. It is used only when the file gives no valid value.
     */
    private static int lastBaseline = -1;

    /** When >0, takes priority over the SolarApocalypse-derived scale. */
    private static int ritualDiameterScaleOverride = -1;

    private AstrocraftDiameterScaleSync() {}

    public static void setEnabled(boolean enabled) {
        AstrocraftDiameterScaleSync.enabled = enabled;
        lastApplied = Integer.MIN_VALUE;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setRitualDiameterScaleOverride(int scale) {
        if (scale <= 0 || scale >= MAX_SCALE) {
            return;
        }
        ritualDiameterScaleOverride = scale;
        lastApplied = Integer.MIN_VALUE;
    }

    public static void clearRitualDiameterScaleOverride() {
        ritualDiameterScaleOverride = -1;
        lastApplied = Integer.MIN_VALUE;
    }

    public static int getRitualDiameterScaleOverrideOrMinusOne() {
        return ritualDiameterScaleOverride;
    }

    public static void tick(class_310 client) {
        if (!enabled) {
            return;
        }
        // The tick is skipped when client or its field_1687 is null.
        if (client == null || client.field_1687 == null) {
            return;
        }

        if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
            return;
        }

        Object config = getAstrocraftConfigOrNull();
        if (config == null) {
            return;
        }

        // Ritual override: apply the override scale directly.
        if (ritualDiameterScaleOverride > 0) {
            int desired = clampInt(ritualDiameterScaleOverride, MIN_SCALE, MAX_SCALE);
            // The target is recorded even if the field is later changed elsewhere. A change made
            // elsewhere is only overwritten again after lastApplied is reset.
            if (desired == lastApplied) {
                return;
            }
            // lastApplied is set before the write, so a failed reflective write is not retried
            // until a setter resets it.
            lastApplied = desired;
            try {
                Integer current = tryGetIntField(config, "diameterScale");
                // current is unboxed here, so this is a numeric comparison. The write and rebuild
                // are skipped when the field already holds the target.
                if (current != null && current != desired) {
                    if (trySetIntField(config, "diameterScale", desired)) {
                        LOGGER.debug("Set Astrocraft.CONFIG.diameterScale={} (ritual override)", desired);

                        // Force the eclipse finder to rebuild against the new scale.
                        try {
                            AstrocraftEclipseFinder.forceHardRebuild();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            } catch (Throwable ignored) {
                // Best-effort.
            }
            return;
        }

        if (!SolarApocalypseCompat.isLoaded()) {
            return;
        }

        // The in-memory diameterScale may already be scaled; multiply the SolarApocalypse
        // sun size multiplier against the baseline from astrocraft.json instead.
        Integer configuredCurrentBoxed = tryGetIntField(config, "diameterScale");
        if (configuredCurrentBoxed == null) {
            return;
        }
        int configuredCurrent = configuredCurrentBoxed.intValue();
        // Without a valid file value, the value this sync wrote is not a baseline: keep the one it was scaled from.
        int fallback = configuredCurrent == lastApplied && lastBaseline > 0 ? lastBaseline : configuredCurrent;

        // This is a cached file read, refreshed at most every two seconds.
        int baselineFromFile = AstrocraftConfigCompat.getRawDiameterScaleOr(fallback);
        // clampPositive keeps the baseline at 1 or more even if the in-memory field was 0 or
        // negative.
        int baseline = clampPositive(baselineFromFile > 0 ? baselineFromFile : fallback);
        lastBaseline = baseline;

        float saMult = SolarApocalypseCompat.getSunSizeMultiplier(client);
        // An unusable multiplier leaves lastApplied unchanged, so the next valid multiplier is
        // still applied.
        if (!Float.isFinite(saMult) || saMult <= 0.0f) {
            return;
        }

        // Example: baseline 100 with multiplier 1.5 gives round(150.0) = 150. A huge product is
        // capped at 100,000.
        int desired = clampInt(Math.round(baseline * saMult), MIN_SCALE, MAX_SCALE);
        if (desired == lastApplied) {
            return;
        }
        lastApplied = desired;

        try {
            Integer current = tryGetIntField(config, "diameterScale");
            if (current != null && current != desired) {
                if (trySetIntField(config, "diameterScale", desired)) {
                    LOGGER.debug(
                            "Set Astrocraft.CONFIG.diameterScale={} (baseline={}, solarApocalypseMult={})",
                            desired,
                            baseline,
                            saMult);

                    // Force the eclipse finder to rebuild against the new scale.
                    try {
                        AstrocraftEclipseFinder.forceHardRebuild();
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
            // Best-effort: do not hard-fail on reflection issues.
        }
    }

    /**
     * The reflection lookup is repeated every tick. Any failure, such as a missing class or field,
     * returns null and the tick is skipped.
     */
    private static Object getAstrocraftConfigOrNull() {
        try {
            Class<?> astrocraftClass = Class.forName("mod.lwhrvw.astrocraft.Astrocraft");
            Field config = astrocraftClass.getDeclaredField("CONFIG");
            config.setAccessible(true);
            return config.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Integer tryGetIntField(Object obj, String fieldName) {
        try {
            // getDeclaredField looks only at the object's runtime class, so an inherited field is
            // not found and null is returned.
            Field f = obj.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            Object v = f.get(obj);
            if (!(v instanceof Number n)) {
                return null;
            }
            return n.intValue();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * An int field is written with setInt, and other Number-typed fields receive an autoboxed
     * Integer. A type mismatch, such as a Long field, throws, and the method returns false.
     */
    private static boolean trySetIntField(Object obj, String fieldName, int value) {
        try {
            Field f = obj.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            Class<?> type = f.getType();
            if (type == int.class) {
                f.setInt(obj, value);
                return true;
            }
            if (Number.class.isAssignableFrom(type)) {
                // Best-effort: handle Integer fields.
                f.set(obj, value);
                return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int clampPositive(int v) {
        return v > 0 ? v : 1;
    }

    private static int clampInt(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }
}
