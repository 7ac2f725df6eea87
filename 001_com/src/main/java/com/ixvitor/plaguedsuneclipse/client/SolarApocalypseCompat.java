package com.ixvitor.plaguedsuneclipse.client;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Soft compat bridge for "Solar Apocalypse".
 *
 * <p>We intentionally avoid any compile-time references so this will not crash when
 * the mod is absent. The sun size is read via
 * {@code com.smushytaco.solar_apocalypse.mixin_logic.BigSunLogic.INSTANCE.getSunSize(world)}.</p>
 *
 * <p>When the mod is present, we reflectively call that instance method and use the returned
 * value as a scale multiplier.</p>
 */
@Environment(EnvType.CLIENT)
public final class SolarApocalypseCompat {
    private SolarApocalypseCompat() {
    }

    private static final String BIG_SUN_LOGIC = "com.smushytaco.solar_apocalypse.mixin_logic.BigSunLogic";

    private static volatile boolean resolved;
    private static volatile Method getSunSizeMethod;
    private static volatile Object bigSunLogicInstance;

    public static boolean isLoaded() {
        return FabricLoader.getInstance().isModLoaded("solar_apocalypse");
    }

    /**
     * Returns the Solar Apocalypse sun size as a multiplier vs vanilla's nominal 1.0.
     *
     * <p>If the mod is absent (or the method can't be resolved), returns 1.0f.</p>
     */
    public static float getSunSizeMultiplier(class_310 client) {
        if (client == null) return 1.0f;
        if (!isLoaded()) return 1.0f;

        class_638 world = client.field_1687;
        if (world == null) return 1.0f;

        tryResolve();
        if (getSunSizeMethod == null || bigSunLogicInstance == null) return 1.0f;

        try {
            Object v = getSunSizeMethod.invoke(bigSunLogicInstance, world);
            if (!(v instanceof Number n)) return 1.0f;
            float f = n.floatValue();
            if (!Float.isFinite(f) || f <= 0.0f) return 1.0f;
            return f;
        } catch (Throwable ignored) {
            return 1.0f;
        }
    }

    private static void tryResolve() {
        if (resolved) return;
        resolved = true;
        try {
            Class<?> clazz = Class.forName(BIG_SUN_LOGIC);
            Object instance = clazz.getField("INSTANCE").get(null);
            bigSunLogicInstance = instance;

            for (Method m : clazz.getDeclaredMethods()) {
                if (!m.getName().equals("getSunSize")) continue;
                if (m.getParameterCount() != 1) continue;
                m.setAccessible(true);
                getSunSizeMethod = m;
                return;
            }
        } catch (Throwable ignored) {
            bigSunLogicInstance = null;
            getSunSizeMethod = null;
        }
    }
}
