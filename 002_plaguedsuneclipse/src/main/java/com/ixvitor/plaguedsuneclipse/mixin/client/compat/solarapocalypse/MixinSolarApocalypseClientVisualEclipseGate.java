/*
 * Scales three float values returned by Solar Apocalypse client hooks (overlay opacity, fog fade
 * and cloud fade) by one minus the current solar totality, so those effects fade out as the sun is
 * covered. Each injection runs on the target's return value and leaves null, near-zero or
 * already-off values untouched, as well as any case where totality is zero. getSolarTotality01
 * tries three sources in order: a forced strength from the time override state, fresh sun
 * telemetry, then a throttled eclipse-finder evaluation. The last result is cached in a static
 * field shared by all three hooks, and that cached value is returned whenever a source is
 * unavailable or throws.
 */
package com.ixvitor.plaguedsuneclipse.mixin.client.compat.solarapocalypse;

import com.ixvitor.plaguedsuneclipse.client.AstrocraftEclipseFinder;
import com.ixvitor.plaguedsuneclipse.client.AstrocraftEclipseTelemetry;
import com.ixvitor.plaguedsuneclipse.client.AstrocraftTimeOverrideState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-side safeguard for Solar Apocalypse visuals during solar eclipses.
 *
 * Solar Apocalypse can modulate several world-render effects (overlay, fog, clouds).
 * During a solar eclipse, scale those toward zero by the current solar totality.
 */
@Environment(EnvType.CLIENT)
@Mixin(targets = "com.smushytaco.solar_apocalypse.SolarApocalypseClient", remap = false)
public abstract class MixinSolarApocalypseClientVisualEclipseGate {
    /**
     * Telemetry older than one second is ignored, and the lookup falls through to the
     * eclipse-finder path.
     */
    private static final long TELEMETRY_MAX_AGE_MILLIS = 1000L;
    /**
     * Minimum gap between eclipse-finder evaluations. Within 250 ms of the last attempt, the
     * cached totality is returned instead.
     */
    private static final long FALLBACK_MIN_INTERVAL_MILLIS = 250L;

    /**
     * Both fields are volatile so that writes from one thread are visible to others. They are
     * shared by all three hooks, so one lookup's result serves the next call of any of them.
     */
    private static volatile long lastFallbackMillis = 0L;
    private static volatile float lastSolarTotality = 0f;

    @Inject(method = "getOverlayOpacity", at = @At("RETURN"), cancellable = true, remap = false)
    private void pse_scaleOverlayOpacityDuringEclipse(CallbackInfoReturnable<Float> cir) {
        Float base = cir.getReturnValue();
        // Values at or below 0.0001 pass through unchanged, which skips the totality lookup when
        // the effect is already off.
        if (base == null || base <= 0.0001f) return;

        float totality = getSolarTotality01();
        if (totality <= 0f) return;

        // For example, a base of 0.8 at totality 0.75 gives 0.2, and full totality (1) drives the
        // effect to 0.
        float adjusted = base * (1f - totality);
        cir.setReturnValue(adjusted);
    }

    @Inject(method = "getFogFade", at = @At("RETURN"), cancellable = true, remap = false)
    private void pse_scaleFogFadeDuringEclipse(CallbackInfoReturnable<Float> cir) {
        Float base = cir.getReturnValue();
        if (base == null || base <= 0.0001f) return;

        float totality = getSolarTotality01();
        if (totality <= 0f) return;

        float adjusted = base * (1f - totality);
        cir.setReturnValue(adjusted);
    }

    @Inject(method = "getCloudFade", at = @At("RETURN"), cancellable = true, remap = false)
    private void pse_scaleCloudFadeDuringEclipse(CallbackInfoReturnable<Float> cir) {
        Float base = cir.getReturnValue();
        if (base == null || base <= 0.0001f) return;

        float totality = getSolarTotality01();
        if (totality <= 0f) return;

        float adjusted = base * (1f - totality);
        cir.setReturnValue(adjusted);
    }

    private static float getSolarTotality01() {
        try {
            if (AstrocraftTimeOverrideState.isEnabled()) {
                double forced = AstrocraftTimeOverrideState.getForcedSolarStrength01();
                // A negative forced value means no strength is being forced, so the lookup
                // continues to telemetry.
                if (forced >= 0.0) {
                    lastSolarTotality = clamp01((float) forced);
                    return lastSolarTotality;
                }
            }

            AstrocraftEclipseTelemetry.Snapshot snapshot = AstrocraftEclipseTelemetry.snapshot();
            // Telemetry is used only when a sun texture id was recorded and the sample is at most
            // 1000 ms old.
            if (snapshot.sunTextureId != null && snapshot.sunAgeMillis() <= TELEMETRY_MAX_AGE_MILLIS) {
                lastSolarTotality = clamp01((float) snapshot.sunOcculted);
                return lastSolarTotality;
            }

            long now = System.currentTimeMillis();
            // For example, if the last attempt was at 1000 ms and now is 1200 ms, 200 < 250, so
            // the cache is returned. The timestamp is stored before the finder runs, so a failing
            // evaluation also waits out the interval.
            if (now - lastFallbackMillis < FALLBACK_MIN_INTERVAL_MILLIS) {
                return lastSolarTotality;
            }
            lastFallbackMillis = now;

            AstrocraftEclipseFinder.Result planetTime = AstrocraftEclipseFinder.getCurrentPlanetTime();
            if (!planetTime.ok()) return lastSolarTotality;

            double strength = AstrocraftEclipseFinder.evaluateStrength(
                AstrocraftEclipseFinder.Kind.SOLAR,
                planetTime.lockedTime()
            );
            // A NaN or infinite strength keeps the previous cached totality.
            if (Double.isFinite(strength)) {
                lastSolarTotality = clamp01((float) strength);
            }
            return lastSolarTotality;
        } catch (Throwable ignored) {
            return lastSolarTotality;
        }
    }

    private static float clamp01(float v) {
        return class_3532.method_15363(v, 0f, 1f);
    }
}
