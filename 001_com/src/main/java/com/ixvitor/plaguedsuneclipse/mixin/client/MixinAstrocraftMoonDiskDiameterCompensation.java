package com.ixvitor.plaguedsuneclipse.mixin.client;

import com.ixvitor.plaguedsuneclipse.client.AstrocraftConfigCompat;
import com.ixvitor.plaguedsuneclipse.client.config.PseClientConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Astrocraft: compensate Moon disk diameters for Astrocraft's global diameterScale.
 *
 * Approach:
 * - For Moon disks only, adjust diameter by baseDiameterScale/currentDiameterScale so that when Astrocraft
 *   multiplies the final diameter, the Moon ends up near its intended size.
 *
 * Pseudo lets this mixin target Astrocraft without a compile-time reference to the class.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "mod.lwhrvw.astrocraft.planets.PlanetRenderer", remap = false)
public abstract class MixinAstrocraftMoonDiskDiameterCompensation {

    @Redirect(
            method = "renderDisk(Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Render;Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Disk;)V",
            remap = false,

            at = @At(
                    value = "FIELD",
                    target = "Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Disk;diameter:D"
            )
    )
    private static double pse_adjustMoonDiameter_renderDisk(@Coerce Object disk) {
        return adjustDiameterIfNeeded(disk, getDiskDiameterOrZero(disk));
    }

    @Redirect(
            method = "getRadiusAngle(Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Render;)D",
            remap = false,

            at = @At(
                    value = "FIELD",
                    target = "Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Disk;diameter:D"
            )
    )
    private static double pse_adjustMoonDiameter_getRadiusAngle(@Coerce Object disk) {
        return adjustDiameterIfNeeded(disk, getDiskDiameterOrZero(disk));
    }

    private static double adjustDiameterIfNeeded(Object disk, double diameter) {
        if (disk == null) return diameter;

        PseClientConfig.Data cfg = PseClientConfig.get();
        if (!cfg.enableSolarApocalypseSunScaling) return diameter;      // astro integration toggle
        if (!cfg.enableMoonDeScaling) return diameter;                 // compensate moons only

        Object model = getDiskModelOrNull(disk);
        if (model == null) return diameter;

        if (!isMoonRenderer(model)) return diameter;

        // A non-positive scale can't be divided out.
        int currentScale = getAstrocraftDiameterScaleOrZero();
        if (currentScale <= 0) return diameter;

        int baseline = AstrocraftConfigCompat.getRawDiameterScaleOr(currentScale);
        if (baseline <= 0) baseline = currentScale;

        // newDiameter = oldDiameter * (baseline / current)
        double factor = (double) baseline / (double) currentScale;
        if (!Double.isFinite(factor) || factor <= 0.0) return diameter;

        return diameter * factor;
    }

    /**
     * We detect Moon disks by checking the disk model's renderer enum name.
     * This avoids needing to reference Astrocraft enum types at compile-time.
     */
    private static boolean isMoonRenderer(Object model) {
        try {
            Object renderer = model.getClass().getMethod("getRenderer").invoke(model);
            if (renderer == null) return false;
            return String.valueOf(renderer).equals("MOON");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static double getDiskDiameterOrZero(Object disk) {
        if (disk == null) return 0.0;
        try {
            Object v = disk.getClass().getMethod("diameter").invoke(disk);
            if (!(v instanceof Number n)) return 0.0;
            return n.doubleValue();
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    private static Object getDiskModelOrNull(Object disk) {
        if (disk == null) return null;
        try {
            return disk.getClass().getMethod("model").invoke(disk);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reflect into Astrocraft.CONFIG.diameterScale for the current scale to divide out.
     */
    private static int getAstrocraftDiameterScaleOrZero() {
        try {
            Class<?> astrocraft = Class.forName("mod.lwhrvw.astrocraft.Astrocraft");
            java.lang.reflect.Field configField = astrocraft.getDeclaredField("CONFIG");
            configField.setAccessible(true);
            Object config = configField.get(null);
            if (config == null) return 0;

            java.lang.reflect.Field diameterScaleField = config.getClass().getDeclaredField("diameterScale");
            diameterScaleField.setAccessible(true);
            Object v = diameterScaleField.get(config);
            if (!(v instanceof Number n)) return 0;
            return n.intValue();
        } catch (Throwable ignored) {
            return 0;
        }
    }
}
