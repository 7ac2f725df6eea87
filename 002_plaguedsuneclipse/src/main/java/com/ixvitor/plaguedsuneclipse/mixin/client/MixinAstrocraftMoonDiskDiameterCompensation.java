/*
 * Rescales the Moon disk diameter that the planet renderer reads in renderDisk and getRadiusAngle,
 * undoing the global diameter scale relative to a baseline from AstrocraftConfigCompat. Both
 * redirects read the diameter reflectively and pass it through adjustDiameterIfNeeded, which
 * checks config, renderer and texture before calling detectWhetherMoonIsScaled. That method
 * gathers evidence across calls by comparing a scale change with the diameter change seen within
 * one second. The static volatile fields hold the last sample and the verdict for every call, and
 * resetMoonDescalingDetection clears them. Compensation applies only after detection concludes
 * that the Moon follows the scale.
 */
package com.ixvitor.plaguedsuneclipse.mixin.client;

import com.ixvitor.plaguedsuneclipse.client.AstrocraftConfigCompat;
import com.ixvitor.plaguedsuneclipse.client.config.PseClientConfig;

import java.lang.reflect.Field;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Compensates Astrocraft's global "diameterScale" on the Moon disk.
 *
 * Astrocraft reads CONFIG.diameterScale to scale the rendered bodies. While the solar apocalypse
 * sun scaling and moon de-scaling are enabled, the Moon disk diameter is multiplied by
 * baseline / current scale once the Moon has been observed to follow the diameter scale.
 */
@Pseudo
@Mixin(targets = "mod.lwhrvw.astrocraft.planets.PlanetRenderer", remap = false)
@Environment(EnvType.CLIENT)
public abstract class MixinAstrocraftMoonDiskDiameterCompensation {
	/**
	 * Samples are compared only if taken within one second of the previous one, so a stale sample
	 * never counts as part of a scale change.
	 */
	private static final long SCALE_DETECT_WINDOW_NANOS = 1_000_000_000L;
	private static final String VANILLA_MOON_PHASES = "minecraft:textures/environment/moon_phases.png";
	private static final String ASTROCRAFT_MOON = "astrocraft:textures/planets/moon.png";

	// Diameter-scale change detection state.
	private static volatile long lastSampleNanos;
	/**
	 * The values -1 and NaN mean no sample yet; every comparison requires a positive previous
	 * scale and a finite, positive previous diameter.
	 */
	private static volatile int lastSampleScale = -1;
	private static volatile double lastSampleDiameter = Double.NaN;
	/**
	 * Time the Moon was last seen arriving unscaled, with 0 meaning never; for 5 seconds after it,
	 * compensation is skipped.
	 */
	private static volatile long lastObservedMoonUnscaledNanos;

	/**
	 * Once set, detectWhetherMoonIsScaled stops collecting evidence; only
	 * resetMoonDescalingDetection clears it.
	 */
	private static volatile boolean moonScaleDetermined;
	private static volatile boolean moonIsAffectedByDiameterScale;
	/**
	 * Counter clamped to [-3, 3]; reaching +2 decides affected, reaching -2 decides not affected.
	 */
	private static volatile int moonScaleEvidence;

	/**
	 * Puts every detection field back to its initial value, so the next significant scale change
	 * starts detection again from zero evidence.
	 */
	private static void resetMoonDescalingDetection() {
		lastSampleNanos = 0L;
		lastSampleScale = -1;
		lastSampleDiameter = Double.NaN;
		lastObservedMoonUnscaledNanos = 0L;

		moonScaleDetermined = false;
		moonIsAffectedByDiameterScale = false;
		moonScaleEvidence = 0;
	}

	/**
	 * Substitutes the compensated value for the diameter read inside renderDisk.
	 */
	@Redirect(
		method = "renderDisk(Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Render;Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Disk;)V",
		at = @At(value = "FIELD", target = "Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Disk;diameter:D"),
		remap = false
	)
	private static double pse_adjustMoonDiameter_renderDisk(@Coerce Object disk) {
		return adjustDiameterIfNeeded(disk, getDiskDiameterOrZero(disk));
	}

	/**
	 * Applies the same substitution in getRadiusAngle, so the angular radius matches the size of
	 * the drawn disk.
	 */
	@Redirect(
		method = "getRadiusAngle(Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Render;)D",
		at = @At(value = "FIELD", target = "Lmod/lwhrvw/astrocraft/planets/PlanetRenderer$Disk;diameter:D"),
		remap = false
	)
	private static double pse_adjustMoonDiameter_getRadiusAngle(@Coerce Object disk) {
		return adjustDiameterIfNeeded(disk, getDiskDiameterOrZero(disk));
	}

	private static double adjustDiameterIfNeeded(Object disk, double diameter) {
		if (disk == null) {
			return diameter;
		}

		PseClientConfig.Data cfg = PseClientConfig.get();
		if (!cfg.enableSolarApocalypseSunScaling || !PseClientConfig.isMoonDeScalingEnabled()) {
			return diameter;
		}

		Object model = getDiskModelOrNull(disk);
		if (model == null || !isMoonRenderer(model)) {
			return diameter;
		}

		String tex = getModelTextureIdString(model);
		// Leave the vanilla moon_phases overlay unchanged.
		if (tex != null && (tex.equals(VANILLA_MOON_PHASES) || tex.endsWith("/moon_phases.png"))) {
			return diameter;
		}

		// A non-positive scale, including the 0 returned when the reflective read fails, skips
		// both detection and compensation.
		int currentScale = getAstrocraftDiameterScaleOrZero();
		if (currentScale <= 0) {
			return diameter;
		}

		long now = System.nanoTime();

		// The previous sample is read before detectWhetherMoonIsScaled overwrites it, so the jump
		// check below compares against the prior call rather than this one.
		int prevScale = lastSampleScale;
		double prevDia = lastSampleDiameter;
		long prevNanos = lastSampleNanos;

		// Falling back to the current scale gives a factor of 1, which returns the diameter
		// unchanged.
		int baseline = AstrocraftConfigCompat.getRawDiameterScaleOr(currentScale);
		if (baseline <= 0) {
			baseline = currentScale;
		}

		// Determine whether the moon is actually affected by diameterScale by watching a scale change
		// propagate into the moon disk diameter (only until determined).
		detectWhetherMoonIsScaled(currentScale, diameter);

		// Example: baseline 2 and current scale 4 give a factor of 0.5, which halves the diameter.
		double factor = (double) baseline / (double) currentScale;
		if (!Double.isFinite(factor) || factor <= 0.0D || factor == 1.0D) {
			return diameter;
		}

		// A large diameter jump at an unchanged scale means the moon already arrives unscaled;
		// leave it alone for the next few seconds.
		long lastUnscaled = lastObservedMoonUnscaledNanos;
		// Within the 5-second hold-off the diameter passes through untouched.
		if (lastUnscaled <= 0L || (now - lastUnscaled) >= 5_000_000_000L) {
			if (prevScale > 0 && prevScale == currentScale && Double.isFinite(prevDia) && prevDia > 0.0D && prevNanos > 0L
					&& (now - prevNanos) < SCALE_DETECT_WINDOW_NANOS) {
				// A ratio of at most 0.67, or at least about 1.49, counts as a jump if it is not
				// more than 10% above the factor. Example: factor 0.5, previous 1.0, current 0.4
				// gives a ratio of 0.4, which is below 0.55, so the hold-off starts.
				double diaRatio = diameter / prevDia;
				if (Double.isFinite(diaRatio) && diaRatio > 0.0D
						&& (diaRatio <= (0.67D) || diaRatio >= (1.0D / 0.67D))
						&& diaRatio <= (factor * 1.1D)) {
					lastObservedMoonUnscaledNanos = now;
					return diameter;
				}
			}
		} else {
			return diameter;
		}

		if (!(moonScaleDetermined && moonIsAffectedByDiameterScale)) {
			return diameter;
		}

		// For textures other than the Astrocraft moon never shrink the disk.
		if (factor < 1.0D && tex != null && !tex.equals(ASTROCRAFT_MOON)) {
			return diameter;
		}

		// Undo the diameter scale relative to the baseline.
		return diameter * factor;
	}

	/**
	 * A change of at least 1.5x in either direction counts as evidence for if the diameter ratio
	 * lies within 5% of the scale ratio, and as evidence against otherwise. Example: scale 2→4 and
	 * diameter 0.5→1.0 give +1, and two such changes decide affected.
	 */
	private static void detectWhetherMoonIsScaled(int currentScale, double diameter) {
		if (currentScale <= 0) {
			return;
		}

		if (!Double.isFinite(diameter) || diameter <= 0.0D) {
			return;
		}

		long now = System.nanoTime();
		int lastScale = lastSampleScale;
		double lastDia = lastSampleDiameter;
		long lastNanos = lastSampleNanos;

		if (!moonScaleDetermined
				&& lastScale > 0
				&& lastScale != currentScale
				&& Double.isFinite(lastDia) && lastDia > 0.0D
				&& lastNanos > 0L
				&& (now - lastNanos) < SCALE_DETECT_WINDOW_NANOS) {
			// Only use significant scale changes.
			double scaleRatio = (double) currentScale / (double) lastScale;
			double diaRatio = diameter / lastDia;
			if (Double.isFinite(scaleRatio) && scaleRatio > 0.0D && Double.isFinite(diaRatio) && diaRatio > 0.0D
					&& (scaleRatio >= 1.5D || scaleRatio <= (1.0D / 1.5D))) {
				// If moon is affected, diaRatio should track scaleRatio.
				double tolerance = 0.05D;
				// With a scale ratio of 2, diameter ratios from 1.9 to 2.1 count as tracking.
				if (diaRatio >= scaleRatio * (1.0D - tolerance) && diaRatio <= scaleRatio * (1.0D + tolerance)) {
					moonScaleEvidence = Math.min(3, moonScaleEvidence + 1);
				} else {
					moonScaleEvidence = Math.max(-3, moonScaleEvidence - 1);
				}
				if (moonScaleEvidence >= 2) {
					moonIsAffectedByDiameterScale = true;
					moonScaleDetermined = true;
				} else if (moonScaleEvidence <= -2) {
					moonIsAffectedByDiameterScale = false;
					moonScaleDetermined = true;
				}
			}
		}

		// The sample is stored even after a verdict, so the jump check in adjustDiameterIfNeeded
		// always has a fresh previous value.
		lastSampleScale = currentScale;
		lastSampleDiameter = diameter;
		lastSampleNanos = now;
	}

	/**
	 * Returns null when the field is missing or unreadable; callers treat null as an unknown
	 * texture, not as the vanilla overlay.
	 */
	private static String getModelTextureIdString(Object model) {
		if (model == null) {
			return null;
		}
		try {
			Field f = model.getClass().getDeclaredField("texture");
			f.setAccessible(true);
			Object v = f.get(model);
			if (v == null) {
				return null;
			}
			return String.valueOf(v);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Any reflection failure counts as not the Moon, which leaves the diameter unscaled.
	 */
	private static boolean isMoonRenderer(Object model) {
		try {
			Object renderer = model.getClass().getMethod("getRenderer").invoke(model);
			if (renderer == null) {
				return false;
			}
			return String.valueOf(renderer).equals("MOON");
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Failure yields 0, which makes detection skip the sample, and scaling 0 still gives 0.
	 */
	private static double getDiskDiameterOrZero(Object disk) {
		if (disk == null) {
			return 0.0D;
		}
		try {
			Object v = disk.getClass().getMethod("diameter").invoke(disk);
			if (!(v instanceof Number n)) {
				return 0.0D;
			}
			return n.doubleValue();
		} catch (Throwable ignored) {
			return 0.0D;
		}
	}

	private static Object getDiskModelOrNull(Object disk) {
		if (disk == null) {
			return null;
		}
		try {
			return disk.getClass().getMethod("model").invoke(disk);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Reads the static CONFIG.diameterScale on every call, truncating it to int; any failure or
	 * non-number gives 0.
	 */
	private static int getAstrocraftDiameterScaleOrZero() {
		try {
			Class<?> astrocraft = Class.forName("mod.lwhrvw.astrocraft.Astrocraft");
			Field configField = astrocraft.getDeclaredField("CONFIG");
			configField.setAccessible(true);
			Object config = configField.get(null);
			if (config == null) {
				return 0;
			}
			Field diameterScaleField = config.getClass().getDeclaredField("diameterScale");
			diameterScaleField.setAccessible(true);
			Object v = diameterScaleField.get(config);
			if (!(v instanceof Number n)) {
				return 0;
			}
			return n.intValue();
		} catch (Throwable ignored) {
			return 0;
		}
	}
}
