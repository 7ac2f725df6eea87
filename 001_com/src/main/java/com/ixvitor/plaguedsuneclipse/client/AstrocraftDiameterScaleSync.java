package com.ixvitor.plaguedsuneclipse.client;

import java.lang.reflect.Field;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps Astrocraft's runtime diameterScale config updated from Solar Apocalypse's sun size multiplier.
 *
 * - Uses Astrocraft's configured diameterScale value (read via AstrocraftConfigCompat).
 * - Multiplies it by Solar Apocalypse's getSunSizeMultiplier.
 * - Updates continuously while ticking.
 *
 * Astrocraft's CONFIG instance is accessed reflectively to avoid a compile-time dependency.
 */
@Environment(EnvType.CLIENT)
public final class AstrocraftDiameterScaleSync {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/AstrocraftDiameterScaleSync");

    // Range the applied scale is clamped to.
    private static final int MIN_SCALE = 1;
    private static final int MAX_SCALE = 100_000;

    private static boolean enabled = true;
    private static int lastApplied = Integer.MIN_VALUE;

    private AstrocraftDiameterScaleSync() {}

    public static void setEnabled(boolean enabled) {
        AstrocraftDiameterScaleSync.enabled = enabled;
        // Force reapply next time you turn it back on.
        lastApplied = Integer.MIN_VALUE;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void tick(class_310 client) {
        if (!enabled) return;
        if (client == null || client.field_1687 == null) return;
        if (!FabricLoader.getInstance().isModLoaded("astrocraft")) return;
        if (!SolarApocalypseCompat.isLoaded()) return;

        // Resolve Astrocraft config object.
        Object config = getAstrocraftConfigOrNull();
        if (config == null) return;

        // Read current configured scale.
        Integer configuredBaselineBoxed = tryGetIntField(config, "diameterScale");
        if (configuredBaselineBoxed == null) return;
        int configuredCurrent = configuredBaselineBoxed;

        // Try to read the raw (configured) diameterScale from astrocraft.json.
        // The runtime CONFIG value is overwritten below, so it can't serve as the baseline.
        int baselineFromFile = AstrocraftConfigCompat.getRawDiameterScaleOr(configuredCurrent);
        int baseline = clampPositive(baselineFromFile > 0 ? baselineFromFile : configuredCurrent);

        float saMult = SolarApocalypseCompat.getSunSizeMultiplier(client);
        if (!Float.isFinite(saMult) || saMult <= 0.0f) return;

        int desired = clampInt(Math.round(baseline * saMult), MIN_SCALE, MAX_SCALE);
        if (desired == lastApplied) return;

        lastApplied = desired;

        // Apply to runtime config.
        try {
            // Only write if different to avoid unnecessary config mutations.
            Integer current = tryGetIntField(config, "diameterScale");
            if (current != null && current != desired) {
                if (trySetIntField(config, "diameterScale", desired)) {
                    LOGGER.debug("Set Astrocraft.CONFIG.diameterScale={} (baseline={}, solarApocalypseMult={})", desired, baseline, saMult);
                }
            }
        } catch (Throwable ignored) {
            // If something goes wrong, don't hard-crash the client.
        }
    }

    private static Object getAstrocraftConfigOrNull() {
        try {
            // Astrocraft exposes its config as a static CONFIG field.
            Class<?> astrocraft = Class.forName("mod.lwhrvw.astrocraft.Astrocraft");
            Field configField = astrocraft.getDeclaredField("CONFIG");
            configField.setAccessible(true);
            return configField.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Integer tryGetIntField(Object obj, String fieldName) {
        try {
            Field f = obj.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            Object v = f.get(obj);
            if (!(v instanceof Number n)) return null;
            return n.intValue();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean trySetIntField(Object obj, String fieldName, int value) {
        try {
            Field f = obj.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            // Expecting an 'int' field in Astrocraft config. If it isn't, we'll set via Number conversion best-effort.
            if (f.getType() == int.class) {
                f.setInt(obj, value);
                return true;
            }
            if (Number.class.isAssignableFrom(f.getType())) {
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
