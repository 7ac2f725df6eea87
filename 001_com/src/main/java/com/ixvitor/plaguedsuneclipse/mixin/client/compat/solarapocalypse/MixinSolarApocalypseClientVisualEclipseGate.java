package com.ixvitor.plaguedsuneclipse.mixin.client.compat.solarapocalypse;

import com.ixvitor.plaguedsuneclipse.client.AstrocraftEclipseFinder;
import com.ixvitor.plaguedsuneclipse.client.AstrocraftEclipseTelemetry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scales Solar Apocalypse client VFX by our live totality.
 *
 * Targeting by class-name avoids importing Solar Apocalypse symbols at compile time.
 */
@Environment(EnvType.CLIENT)
@Mixin(targets = "com.smushytaco.solar_apocalypse.SolarApocalypseClient", remap = false)
public abstract class MixinSolarApocalypseClientVisualEclipseGate {
  private static final long TELEMETRY_MAX_AGE_MILLIS = 1000L;
  private static final long FALLBACK_MIN_INTERVAL_MILLIS = 250L;

  private static volatile long lastFallbackMillis;
  private static volatile float lastSolarTotality;

  @Inject(method = "getOverlayOpacity", at = @At("RETURN"), cancellable = true, remap = false)
  private void pse_scaleOverlayOpacityDuringEclipse(CallbackInfoReturnable<Float> cir) {
    Float base = cir.getReturnValue();
    if (base == null) return;
    if (base <= 0.0001F) return;

    float totality = getSolarTotality01();
    if (totality <= 0.0F) return;

    // Fade overlays OUT as totality increases.
    cir.setReturnValue(base * (1.0F - totality));
  }

  @Inject(method = "getFogFade", at = @At("RETURN"), cancellable = true, remap = false)
  private void pse_scaleFogFadeDuringEclipse(CallbackInfoReturnable<Float> cir) {
    Float base = cir.getReturnValue();
    if (base == null) return;
    if (base <= 0.0001F) return;

    float totality = getSolarTotality01();
    if (totality <= 0.0F) return;

    cir.setReturnValue(base * (1.0F - totality));
  }

  @Inject(method = "getCloudFade", at = @At("RETURN"), cancellable = true, remap = false)
  private void pse_scaleCloudFadeDuringEclipse(CallbackInfoReturnable<Float> cir) {
    Float base = cir.getReturnValue();
    if (base == null) return;
    if (base <= 0.0001F) return;

    float totality = getSolarTotality01();
    if (totality <= 0.0F) return;

    cir.setReturnValue(base * (1.0F - totality));
  }

  // Prefers fresh renderer telemetry; otherwise evaluates the solar eclipse at most every
  // FALLBACK_MIN_INTERVAL_MILLIS and reuses the last value in between.
  private static float getSolarTotality01() {
    try {
      AstrocraftEclipseTelemetry.Snapshot snapshot = AstrocraftEclipseTelemetry.snapshot();
      if (snapshot.sunTextureId != null && snapshot.sunAgeMillis() <= TELEMETRY_MAX_AGE_MILLIS) {
        lastSolarTotality = clamp01((float) snapshot.sunOcculted);
        return lastSolarTotality;
      }

      long now = System.currentTimeMillis();
      if (now - lastFallbackMillis < FALLBACK_MIN_INTERVAL_MILLIS) {
        return lastSolarTotality;
      }
      lastFallbackMillis = now;

      AstrocraftEclipseFinder.Result pt = AstrocraftEclipseFinder.getCurrentPlanetTime();
      if (!pt.ok()) return lastSolarTotality;

      double s = AstrocraftEclipseFinder.evaluateStrength(AstrocraftEclipseFinder.Kind.SOLAR, pt.lockedTime());
      if (Double.isFinite(s)) {
        lastSolarTotality = clamp01((float) s);
      }
      return lastSolarTotality;
    } catch (Throwable ignored) {
      return lastSolarTotality;
    }
  }

  private static float clamp01(float v) {
    return class_3532.method_15363(v, 0.0F, 1.0F);
  }
}
