package com.ixvitor.plaguedsuneclipse;

import com.ixvitor.plaguedsuneclipse.config.PseCommonConfig;
import com.ixvitor.plaguedsuneclipse.server.ServerEclipseState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

/**
 * Solar eclipse strength and sun-exposure helpers.
 */
public final class EclipseStrength {
    private EclipseStrength() {}

    /**
     * Returns the forced solar eclipse strength in [0,1] for the Overworld, or 0.0 when
     * the solar eclipse is disabled.
     */
    public static double getForcedSolarStrength(class_3218 world) {
        if (world == null) {
            return 0.0;
        }
        // Only apply eclipse effects in the Overworld.
        if (!class_1937.field_25179.equals(world.method_27983())) {
            return 0.0;
        }

        if (!ServerEclipseState.isSolarEnabled()) {
            return 0.0;
        }

        double s = ServerEclipseState.getSolarStrength();
        return clamp01(s);
    }

    /**
     * Returns effective solar totality (0..1) for Solar Apocalypse; strengths at or above
     * the configured threshold are raised to 1.0.
     */
    public static double getSolarApocalypseEffectiveTotality(class_3218 world) {
        double s = getForcedSolarStrength(world);
        if (s <= 0.0) return 0.0;

        double threshold = clamp01(PseCommonConfig.get().solarApocalypseTotalityThreshold);
        return s >= threshold ? 1.0 : s;
    }

    /**
     * Broad helper that mirrors vanilla's canSeeSky/dayTime/raining checks.
     */
    public static boolean isDaylightAt(class_3218 world, class_2338 pos) {
        if (world == null || pos == null) {
            return false;
        }
        return world.method_8530() && !world.method_8419() && world.method_8311(pos);
    }

    /**
     * Sun-exposure test, also allowing Solar Apocalypse heat-layer-based burn logic.
     *
     * Algorithm:
     * - not day or raining => fail
     * - if sky is visible => pass
     * - else if Solar Apocalypse heat-layer damage applies => pass
     * - else fail
     */
    public static boolean isSunExposureAt(class_3218 world, class_2338 pos, class_1297 entity) {
        if (world == null || pos == null) {
            return false;
        }
        if (!world.method_8530() || world.method_8419()) {
            return false;
        }
        if (world.method_8311(pos)) {
            return true;
        }

        // Only Solar Apocalypse should affect the heat-layer path.
        // Use reflection to avoid a hard dependency.
        if (entity == null) {
            return false;
        }
        return shouldHeatLayerDamage(entity, world);
    }

    /**
     * Convert a solar eclipse strength to a direct-sun factor.
     * strength 0.0 => 1.0, strength 1.0 => 0.0
     */
    public static float toSunFactor(double solarStrength01) {
        return (float) (1.0 - clamp01(solarStrength01));
    }

    // --- Cached reflection for Solar Apocalypse integration ---
    private static volatile boolean saResolved;
    private static volatile Object saInstance;
    private static volatile Method saShouldHeatLayerDamage;

    private static boolean shouldHeatLayerDamage(class_1297 entity, class_1937 world) {
        if (!saResolved) {
            resolveSolarApocalypse();
        }

        Object instance = saInstance;
        Method m = saShouldHeatLayerDamage;
        if (instance == null || m == null) {
            return false;
        }

        try {
            Object v = m.invoke(instance, entity, world);
            return v instanceof Boolean && (Boolean) v;
        } catch (Throwable ignored) {
            // Failures count as no damage.
            return false;
        }
    }

    private static synchronized void resolveSolarApocalypse() {
        if (saResolved) {
            return;
        }
        saResolved = true;

        try {
            Class<?> sa = Class.forName("com.smushytaco.solar_apocalypse.SolarApocalypse");
            Field instanceField = sa.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            Object instance = instanceField.get(null);
            if (instance == null) {
                return;
            }

            Method m = null;
            try {
                m = sa.getMethod("shouldHeatLayerDamage", class_1297.class, class_1937.class);
            } catch (Throwable ignored) {
                // Fall back to any compatible signature
                for (Method cand : sa.getMethods()) {
                    if (!"shouldHeatLayerDamage".equals(cand.getName())) {
                        continue;
                    }
                    Class<?>[] p = cand.getParameterTypes();
                    if (p.length == 2 && p[0].isAssignableFrom(class_1297.class) && p[1].isAssignableFrom(class_1937.class)) {
                        m = cand;
                        break;
                    }
                }
            }
            if (m == null) {
                return;
            }

            saInstance = instance;
            saShouldHeatLayerDamage = m;
        } catch (Throwable ignored) {
            // Silent: expected when Solar Apocalypse isn't installed.
        }
    }

    private static double clamp01(double v) {
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }
}
