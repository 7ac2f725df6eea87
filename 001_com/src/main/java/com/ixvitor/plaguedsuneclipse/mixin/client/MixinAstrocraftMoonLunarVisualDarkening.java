package com.ixvitor.plaguedsuneclipse.mixin.client;

import com.ixvitor.plaguedsuneclipse.EclipseOverrideState;
import com.mojang.blaze3d.systems.RenderSystem;

import mod.lwhrvw.astrocraft.planets.PlanetRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Moon-only visuals: apply a dimming red tint to the Moon during lunar eclipse stages.
 *
 * The tint is applied at the shader-color level around the actual draw call
 * (RenderUtils.BufferHelper.draw(...)).
 *
 * This only occurs while the lunar override in EclipseOverrideState is enabled.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = PlanetRenderer.class, remap = false)
public final class MixinAstrocraftMoonLunarVisualDarkening {

    /**
     * Targets the MOON-specific render method: renderDiskMoon(Render, Disk, Matrix4f, float)
     * This avoids impacting non-moon disks.
     */
    @Inject(
            method = "renderDiskMoon(Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Render;Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Disk;Lorg/joml/Matrix4f;F)V",
            remap = false,
            at = @At(
                    value = "INVOKE",
                    target = "Lmod/lwhrvw/astrocraft/utils/RenderUtils$BufferHelper;draw(Lorg/joml/Matrix4f;)V",
                    shift = At.Shift.BEFORE
            )
    )
    private static void pse_darkeningHead(PlanetRenderer.Render render, PlanetRenderer.Disk disk, Matrix4f viewMatrix, float PlanetOffset, CallbackInfo ci) {
        if (!EclipseOverrideState.isLunarEnabled()) return;

        float strength = (float) EclipseOverrideState.getLunarStrength();
        if (strength <= 0f) return;

        // Approach a red-ish/dark color as the stage approaches 1.
        // At 0: white. At 1: dark red (still visible).
        float s = Math.min(1f, strength);

        // Make it dramatically dimmer as totality approaches.
        // r/g/b are multipliers applied to the moon texture.
        float dim = 1.0f - (0.65f * s);       // up to 65% darker
        float r = (1.0f - (0.10f * s)) * dim; // slightly less red reduction
        float g = (1.0f - (0.85f * s)) * dim; // strong green reduction
        float b = (1.0f - (0.85f * s)) * dim; // strong blue reduction

        RenderSystem.setShaderColor(r, g, b, 1.0f);
    }

    @Inject(
            method = "renderDiskMoon(Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Render;Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Disk;Lorg/joml/Matrix4f;F)V",
            remap = false,
            at = @At(
                    value = "INVOKE",
                    target = "Lmod/lwhrvw/astrocraft/utils/RenderUtils$BufferHelper;draw(Lorg/joml/Matrix4f;)V",
                    shift = At.Shift.AFTER
            )
    )
    private static void pse_darkeningReturn(PlanetRenderer.Render render, PlanetRenderer.Disk disk, Matrix4f viewMatrix, float PlanetOffset, CallbackInfo ci) {
        if (!EclipseOverrideState.isLunarEnabled()) return;

        // Reset to default. Even if we didn't set it above due to early return, this is harmless.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }
}
