/*
 * Replaces Astrocraft's static planet time with AstrocraftTimeOverrideState's value whenever that
 * state is enabled, cancelling the original at its head. When disabled, Astrocraft computes its
 * own time. Remapping is off because the target belongs to Astrocraft, not Minecraft.
 */
package com.ixvitor.plaguedsuneclipse.mixin.client;

import com.ixvitor.plaguedsuneclipse.client.AstrocraftTimeOverrideState;

import mod.lwhrvw.astrocraft.planets.PlanetManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(value = PlanetManager.class, remap = false)
public final class MixinAstrocraftPlanetManagerTimeOverride {

    @Inject(method = "getPlanetTime()D", remap = false, at = @At("HEAD"), cancellable = true)
    private static void pse_overridePlanetTime(CallbackInfoReturnable<Double> cir) {
        // Checked on every call, so enabling or disabling the override takes effect on the next
        // read.
        if (!AstrocraftTimeOverrideState.isEnabled()) {
            return;
        }
        cir.setReturnValue(AstrocraftTimeOverrideState.getPlanetTime());
    }
}
