/*
 * Tints the Moon disk during a lunar eclipse override by wrapping the BufferHelper draw in
 * renderDiskMoon. The injection before the draw sets the shader color from the lunar strength, and
 * the injection after it restores white.
 */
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
 * While the lunar eclipse override is enabled, darkens and reddens the Moon disk by adjusting
 * the shader color before it is drawn, and resets the shader color afterwards.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = PlanetRenderer.class, remap = false)
public final class MixinAstrocraftMoonLunarVisualDarkening {

	@Inject(
		method = "renderDiskMoon(Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Render;Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Disk;Lorg/joml/Matrix4f;F)V",
		at = @At(value = "INVOKE", target = "Lmod/lwhrvw/astrocraft/utils/RenderUtils$BufferHelper;draw(Lorg/joml/Matrix4f;)V", shift = At.Shift.BEFORE),
		remap = false
	)
	private static void pse_darkeningHead(PlanetRenderer.Render render, PlanetRenderer.Disk disk, Matrix4f matrix, float size, CallbackInfo ci) {
		// When the override is disabled or the strength is non-positive, the shader color is not
		// changed.
		if (!EclipseOverrideState.isLunarEnabled()) {
			return;
		}
		float strength = (float) EclipseOverrideState.getLunarStrength();
		if (strength <= 0.0F) {
			return;
		}

		// Strength is capped at 1. At s = 1, dim is 0.35, red 0.315 and green and blue 0.0525. At
		// s = 0.5, red is 0.641 and green and blue are 0.388.
		float s = Math.min(1.0F, strength);
		float dim = 1.0F - (0.65F * s);

		// Slight red tint + significant darkening.
		float r = dim * (1.0F - (0.10F * s));
		float g = dim * (1.0F - (0.85F * s));
		float b = dim * (1.0F - (0.85F * s));

		RenderSystem.setShaderColor(r, g, b, 1.0F);
	}

	@Inject(
		method = "renderDiskMoon(Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Render;Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Disk;Lorg/joml/Matrix4f;F)V",
		at = @At(value = "INVOKE", target = "Lmod/lwhrvw/astrocraft/utils/RenderUtils$BufferHelper;draw(Lorg/joml/Matrix4f;)V", shift = At.Shift.AFTER),
		remap = false
	)
	private static void pse_darkeningReturn(PlanetRenderer.Render render, PlanetRenderer.Disk disk, Matrix4f matrix, float size, CallbackInfo ci) {
		// Runs even when the head injection returned early, so later draws never inherit the
		// eclipse tint.
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
	}
}
