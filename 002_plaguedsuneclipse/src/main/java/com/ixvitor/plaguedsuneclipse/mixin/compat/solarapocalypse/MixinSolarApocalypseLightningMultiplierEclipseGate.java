/*
 * Post-processes Solar Apocalypse's getLightningMultiplier on server worlds, shrinking only the
 * part of the multiplier above 1.0 in proportion to the effective eclipse totality. require = 0
 * lets loading continue if neither descriptor matches.
 */
package com.ixvitor.plaguedsuneclipse.mixin.compat.solarapocalypse;

import com.ixvitor.plaguedsuneclipse.EclipseStrength;

import net.minecraft.class_1937;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scales Solar Apocalypse's lightning multiplier by our live eclipse strength.
 */
@Mixin(targets = "com.smushytaco.solar_apocalypse.SolarApocalypse", remap = false)
public abstract class MixinSolarApocalypseLightningMultiplierEclipseGate {
  @Inject(
      method = {
          "getLightningMultiplier(Lnet/minecraft/world/World;)D",
          "getLightningMultiplier(Lnet/minecraft/class_1937;)D"
      },
      at = @At("RETURN"),
      cancellable = true,
      remap = false,
      require = 0)
  private void pse_scaleLightningMultiplier(class_1937 world, CallbackInfoReturnable<Double> cir) {
    if (!(world instanceof class_3218 serverWorld)) return;

    // A null return is treated as 1.0, which the next check then returns unchanged.
    double base = cir.getReturnValue() != null ? cir.getReturnValue() : 1.0;
    // Multipliers of 1.0 or less are left as they are.
    if (base <= 1.0) return;

    double totality = EclipseStrength.getSolarApocalypseEffectiveTotality(serverWorld);
    if (totality <= 0.0) return;

    // Scale the "bonus" above 1.0 (never reduce below 1.0).
    double scaled = 1.0 + (base - 1.0) * (1.0 - totality);
    // This is reached only when totality exceeds 1.0, which makes the bonus factor negative.
    if (scaled < 1.0) scaled = 1.0;

    cir.setReturnValue(scaled);
  }
}
