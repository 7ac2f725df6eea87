package com.ixvitor.plaguedsuneclipse.mixin.client;

import com.ixvitor.plaguedsuneclipse.client.AstrocraftDiameterScaleSync;
import com.ixvitor.plaguedsuneclipse.client.SolarApocalypseCompat;
import com.ixvitor.plaguedsuneclipse.client.config.PseClientConfig;

import mod.lwhrvw.astrocraft.planets.PlanetRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Scale Astrocraft's Sun disk to match Solar Apocalypse's sun size.
 *
 * We hook BufferHelper construction inside PlanetRenderer#renderDiskSun to avoid relying on any private fields.
 *
 * NOTE: These integrations are client-only.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = PlanetRenderer.class, remap = false)
public abstract class MixinAstrocraftSunDiskSolarApocalypseScale {

    /**
     * INVOKE target is RenderUtils$BufferHelper.<init>(F)V.
     * We modify its float arg (size).
     */
    @ModifyArg(
            method = "renderDiskSun(Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Disk;Lorg/joml/Matrix4f;F)V",
            remap = false,

            at = @At(
                    value = "INVOKE",
                    target = "Lmod/lwhrvw/astrocraft/utils/RenderUtils$BufferHelper;<init>(F)V"
            )
    )
    private static float pse_applySolarApocalypseSunScale(float size) {
        // Config gate (single source of truth)
        PseClientConfig.Data cfg = PseClientConfig.get();
        // The config toggle is checked first, so disabling it skips every compat lookup.
        if (!cfg.enableSolarApocalypseSunScaling) return size;

        // Without Solar Apocalypse, Astrocraft's size is kept.
        if (!SolarApocalypseCompat.isLoaded()) return size;

        // Prevent double-scaling when Astrocraft's diameterScale is synced to the same source.
        if (AstrocraftDiameterScaleSync.isEnabled()) {
            // When diameterScale is already synced from the same source, multiplying again would
            // scale the sun twice.
            return size;
        }

        // Size 10 with multiplier 2.0 builds a disk of 20.
        float mult = SolarApocalypseCompat.getSunSizeMultiplier(class_310.method_1551());
        return size * mult;
    }
}
