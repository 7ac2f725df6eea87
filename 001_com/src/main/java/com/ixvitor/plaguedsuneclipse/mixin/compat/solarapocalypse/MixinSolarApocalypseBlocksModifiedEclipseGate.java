package com.ixvitor.plaguedsuneclipse.mixin.compat.solarapocalypse;

import com.ixvitor.plaguedsuneclipse.EclipseStrength;

import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Scales Solar Apocalypse's random-tick block modification by our live eclipse strength.
 *
 * We target by class-name string to avoid hard-binding at compile-time.
 */
@Mixin(targets = "com.smushytaco.solar_apocalypse.mixin_logic.BlocksAreModifiedLogic", remap = false)
public abstract class MixinSolarApocalypseBlocksModifiedEclipseGate {
  /**
   * Profiler and chunk parameters are coerced to Object so their exact types are not bound here.
   */
  @Inject(method = "apocalypseRandomTicks", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
  private void pse_gateApocalypseRandomTicks(
      class_3218 world,
      @Coerce Object profiler,
      @Coerce Object chunk,
      int chunkX,
      int chunkZ,
      CallbackInfo ci
  ) {
    double totality = EclipseStrength.getSolarApocalypseEffectiveTotality(world);
    if (totality <= 0.0) return;

    // For full totality, skip the random ticks entirely.
    if (totality >= 1.0) {
      ci.cancel();
      return;
    }

    // Probability-style gate: scale the chance that a random tick runs.
    float keepChance = EclipseStrength.toSunFactor(totality);
    if (keepChance <= 0.0f) {
      ci.cancel();
      return;
    }

    if (world.field_9229.method_43057() > keepChance) {
      ci.cancel();
    }
  }
}
