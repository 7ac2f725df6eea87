/*
 * Computes a sun size multiplier that mirrors the Solar Apocalypse mod, returning 1.0 when that
 * mod is absent or nothing usable is found. It first builds a curve from solar_apocalypse.json in
 * the config directory, cached for two seconds, combining phase multipliers with interpolated heat
 * layers by the world's day count. Only if no curve is read does it call the mod's getSunSize
 * through reflection, resolved once. Either raw value then passes through a time-based smoother
 * whose transition length comes from the same JSON or a reflective config getter, with its state
 * kept in static fields shared by all calls.
 */
package com.ixvitor.plaguedsuneclipse.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Optional runtime integration with the Solar Apocalypse mod.
 *
 * We use best-effort reflection so this client-only tweak does not hard-depend on
 * that mod being present.
 *
 * When Solar Apocalypse is present, we mirror its current sun size multiplier.
 */
@Environment(EnvType.CLIENT)
public final class SolarApocalypseCompat {
    private SolarApocalypseCompat() {
    }

		private static final String BIG_SUN_LOGIC = "com.smushytaco.solar_apocalypse.mixin_logic.BigSunLogic";
		private static final String SOLAR_APOCALYPSE = "com.smushytaco.solar_apocalypse.SolarApocalypse";

		/**
		 * Set before the first lookup is tried, so the reflective getSunSize search runs at most
		 * once per session, even if it fails.
		 */
		private static volatile boolean resolved;
		private static volatile Method getSunSizeMethod;
		private static volatile Object bigSunLogicInstance;

		private static volatile boolean configResolved;
		private static volatile Object configInstance;
		private static volatile Method getSunSizeTransitionTimeMethod;

		/**
		 * Two seconds in nanoseconds: how long a parsed config curve is reused before the file is
		 * read again.
		 */
		private static final long CONFIG_REFRESH_NANOS = 2_000_000_000L;
		private static volatile long lastCurveReadNanos;
		private static volatile SunSizeCurve cachedCurve;

		/**
		 * Smoother state; -1 marks it as not yet seeded, which makes the first smoothed call
		 * return its target unchanged.
		 */
		private static volatile float lastSmoothedSunSize = -1.0f;
		private static volatile float lastSmoothedTarget = -1.0f;
		private static volatile long lastSmoothedMillis;

    public static boolean isLoaded() {
        return FabricLoader.getInstance().isModLoaded("solar_apocalypse");
    }

		/**
		 * Returns the factor applied to the Solar Apocalypse sun size.
		 *
		 * - If the mod is not loaded, returns 1.0f.
		 * - Otherwise returns the smoothed multiplier from the JSON config or the
		 *   reflective getter, falling back to 1.0f if neither is usable.
		 */
	public static float getSunSizeMultiplier(class_310 client) {
		if (client == null) return 1.0f;
		if (!isLoaded()) return 1.0f;
		class_638 world = client.field_1687;
		if (world == null) return 1.0f;

		// Prefer the JSON config file if present, else fall back to the reflective getter.
		float fromJson = getSunSizeMultiplierFromJson(world);
		// Whenever the JSON file parses, the curve value is at least 1.0, so the reflective getter
		// below is reached only when the file is absent or unreadable.
		if (Float.isFinite(fromJson) && fromJson > 0.0f) return smoothByTransitionTime(fromJson);

		tryResolve();
		if (getSunSizeMethod == null || bigSunLogicInstance == null) return 1.0f;
		try {
			Object v = getSunSizeMethod.invoke(bigSunLogicInstance, world);
			// Non-numeric, non-finite or non-positive results, and any reflective failure, all map
			// to the neutral 1.0.
			if (!(v instanceof Number)) return 1.0f;
			float f = ((Number) v).floatValue();
			if (!Float.isFinite(f) || f <= 0.0f) return 1.0f;
			return smoothByTransitionTime(f);
		} catch (Throwable ignored) {
			return 1.0f;
		}
	}

	/**
	 * Returns -1 as a no-value sign when there is no world or no curve.
	 */
	private static float getSunSizeMultiplierFromJson(class_1937 world) {
		if (world == null) return -1.0f;
		SunSizeCurve curve = getCurveFromConfig();
		if (curve == null) return -1.0f;
		// The world's time value divided by 24000 gives a fractional day count; for example 360000
		// yields day 15. Negative or non-finite values clamp to day 0.
		double day = world.method_8532() / 24000.0;
		if (!Double.isFinite(day) || day < 0.0) day = 0.0;

		// Base 1.0, optional phase multipliers, and a heat-layer curve with interpolation.
		double mult = 1.0;
		// A phase day below 0, the default for a missing key, disables that phase. Because every
		// step takes the maximum, multipliers below 1.0 never shrink the sun, and the largest of
		// the phase and heat values wins.
		if (curve.phaseOneDay >= 0.0 && day >= curve.phaseOneDay) mult = Math.max(mult, curve.phaseOneMultiplier);
		if (curve.phaseTwoDay >= 0.0 && day >= curve.phaseTwoDay) mult = Math.max(mult, curve.phaseTwoMultiplier);
		final double heat = curve.getHeatLayerMultiplier(day);
		if (heat > 0.0) mult = Math.max(mult, heat);
		if (Double.isFinite(mult) && mult > 0.0) return (float) mult;
		return -1.0f;
	}

	private static void tryResolve() {
		if (resolved) return;
		resolved = true;
		try {
			Class<?> clazz = Class.forName(BIG_SUN_LOGIC);
			// kotlin object singleton holder: INSTANCE field
			Object instance = clazz.getField("INSTANCE").get(null);
			bigSunLogicInstance = instance;

			// Look up getSunSize(world) reflectively.
			for (Method m : clazz.getDeclaredMethods()) {
				// Takes the first declared method named getSunSize with one parameter;
				// setAccessible lets a non-public one be invoked.
				if (!m.getName().equals("getSunSize")) continue;
				if (m.getParameterCount() != 1) continue;
				m.setAccessible(true);
				getSunSizeMethod = m;
				break;
			}
		} catch (Throwable ignored) {
			bigSunLogicInstance = null;
			getSunSizeMethod = null;
		}
	}

	/**
	 * Eases the result toward target linearly over the transition time, using wall-clock
	 * milliseconds between calls. Example: transition 10 s, current 1.0, target 2.0 and 500 ms
	 * since the last call give t = 0.05 and a result of 1.05; a gap of 10 s or more snaps straight
	 * to the target.
	 */
	private static float smoothByTransitionTime(float target) {
		double transitionSeconds = getSunSizeTransitionTimeSeconds();
		// With no usable transition time the target is returned as is, but the state is still
		// updated, so later smoothing starts from this value.
		if (!(transitionSeconds > 0.0)) {
			lastSmoothedSunSize = target;
			lastSmoothedTarget = target;
			lastSmoothedMillis = System.currentTimeMillis();
			return target;
		}

		long now = System.currentTimeMillis();
		if (lastSmoothedSunSize < 0.0f || lastSmoothedTarget < 0.0f) {
			lastSmoothedSunSize = target;
			lastSmoothedTarget = target;
			lastSmoothedMillis = now;
			return target;
		}
		float current = lastSmoothedSunSize;
		// Clamped at zero so a backwards clock step cannot move the value away from the target.
		long dt = Math.max(0L, now - lastSmoothedMillis);
		lastSmoothedMillis = now;

		if (!Float.isFinite(current)) current = target;
		if (target != lastSmoothedTarget) {
			lastSmoothedTarget = target;
			// Keep smoothing across retargets.
		}

		double t = Math.min(1.0, dt / (transitionSeconds * 1000.0));
		float next = (float) (current + (target - current) * t);
		if (!Float.isFinite(next) || next <= 0.0f) next = target;
		lastSmoothedSunSize = next;
		return next;
	}

	/**
	 * Returns -1 when neither source gives a positive finite number, and the smoother treats that
	 * as no smoothing.
	 */
	private static double getSunSizeTransitionTimeSeconds() {
		// Prefer the JSON config file.
		SunSizeCurve curve = getCurveFromConfig();
		if (curve != null && curve.sunSizeTransitionTimeSeconds > 0.0) {
			return curve.sunSizeTransitionTimeSeconds;
		}

		// Fallback: try the reflective config getter if present.
		resolveConfig();
		Object cfg = configInstance;
		Method getter = getSunSizeTransitionTimeMethod;
		if (cfg == null || getter == null) return -1.0;
		try {
			Object v = getter.invoke(cfg);
			if (!(v instanceof Number)) return -1.0;
			double d = ((Number) v).doubleValue();
			if (!Double.isFinite(d) || d <= 0.0) return -1.0;
			return d;
		} catch (Throwable ignored) {
			return -1.0;
		}
	}

	private static void resolveConfig() {
		// Like tryResolve, this is marked done before the attempt, so a failed lookup is never
		// retried.
		if (configResolved) return;
		configResolved = true;
		try {
			// solar_apocalypse main class is a Kotlin object singleton.
			Class<?> sa = Class.forName(SOLAR_APOCALYPSE);
			Object instance = sa.getField("INSTANCE").get(null);
			// Returning here leaves configInstance and the getter null, so the reflective fallback
			// yields -1.
			if (instance == null) return;

			// Try to obtain the config instance via getConfig().
			Method configMethod = null;
			try {
				configMethod = sa.getMethod("getConfig");
			} catch (Throwable ignored) {
			}
			if (configMethod == null) return;

			Object cfg = configMethod.invoke(instance);
			if (cfg == null) return;

			// Kotlin getter for the sunSizeTransitionTime property.
			Method transition = null;
			// getMethods lists only public methods, inherited ones included; if no getter matches,
			// cfg is still stored but the method stays null.
			for (Method m : cfg.getClass().getMethods()) {
				if (!m.getName().equals("getSunSizeTransitionTime")) continue;
				if (m.getParameterCount() != 0) continue;
				transition = m;
				break;
			}

			configInstance = cfg;
			getSunSizeTransitionTimeMethod = transition;
		} catch (Throwable ignored) {
			configInstance = null;
			getSunSizeTransitionTimeMethod = null;
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class SunSizeCurve {
		final double phaseOneDay;
		final double phaseOneMultiplier;
		final double phaseTwoDay;
		final double phaseTwoMultiplier;
		final double sunSizeTransitionTimeSeconds;
		final java.util.List<HeatLayer> layers;

		SunSizeCurve(double phaseOneDay, double phaseOneMultiplier, double phaseTwoDay, double phaseTwoMultiplier, double sunSizeTransitionTimeSeconds, java.util.List<HeatLayer> layers) {
			this.phaseOneDay = phaseOneDay;
			this.phaseOneMultiplier = phaseOneMultiplier;
			this.phaseTwoDay = phaseTwoDay;
			this.phaseTwoMultiplier = phaseTwoMultiplier;
			this.sunSizeTransitionTimeSeconds = sunSizeTransitionTimeSeconds;
			// A null list becomes an empty immutable one, so getHeatLayerMultiplier can iterate
			// without a null check.
			this.layers = (layers == null) ? java.util.List.of() : layers;
		}

		/**
		 * Relies on layers being sorted by day: prev is the last layer at or before day and next
		 * the first one after it. Returns -1 before the first layer and the last layer's value
		 * past the end, and interpolates in between; for example, layers (10, 1.5) and (20, 2.5)
		 * at day 15 give t = 0.5 and 2.0.
		 */
		double getHeatLayerMultiplier(double day) {
			if (layers.isEmpty()) return -1.0;
			HeatLayer prev = null;
			HeatLayer next = null;
			for (HeatLayer l : layers) {
				if (l == null) continue;
				if (day >= l.day) {
					prev = l;
				} else {
					next = l;
					break;
				}
			}
			if (prev == null) return -1.0;
			if (next == null) return prev.mult;
			final double span = next.day - prev.day;
			// Guards against near-zero spans, where the division would blow up, by using the
			// earlier layer's value.
			if (!(span > 1.0e-6)) return prev.mult;
			double t = (day - prev.day) / span;
			if (!Double.isFinite(t)) return prev.mult;
			t = Math.max(0.0, Math.min(1.0, t));
			return prev.mult + (next.mult - prev.mult) * t;
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class HeatLayer {
		final double day;
		final double mult;

		HeatLayer(double day, double mult) {
			this.day = day;
			this.mult = mult;
		}
	}

	/**
	 * A parsed curve is reused for up to two seconds; a null result is not cached, so while the
	 * file is missing or unreadable every call reads the disk again.
	 */
	private static SunSizeCurve getCurveFromConfig() {
		final long now = System.nanoTime();
		SunSizeCurve cached = cachedCurve;
		if (cached != null && (now - lastCurveReadNanos) < CONFIG_REFRESH_NANOS) return cached;

		SunSizeCurve next = readCurveFromConfigFile();
		cachedCurve = next;
		lastCurveReadNanos = now;
		return next;
	}

	/**
	 * Any I/O or parse failure returns null. Missing top-level keys default to -1, which disables
	 * that phase or the transition time.
	 */
	private static SunSizeCurve readCurveFromConfigFile() {
		try {
			java.nio.file.Path configDir = FabricLoader.getInstance().getConfigDir();
			java.nio.file.Path configPath = configDir.resolve("solar_apocalypse.json");
			if (!Files.isRegularFile(configPath)) return null;

			try (java.io.BufferedReader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
				JsonElement root = JsonParser.parseReader(reader);
				if (root == null || !root.isJsonObject()) return null;
				JsonObject obj = root.getAsJsonObject();

				double phaseOneDay = getDouble(obj, "phaseOneDay", -1.0);
				double phaseOneMult = getDouble(obj, "phaseOneSunSizeMultiplier", -1.0);
				double phaseTwoDay = getDouble(obj, "phaseTwoDay", -1.0);
				double phaseTwoMult = getDouble(obj, "phaseTwoSunSizeMultiplier", -1.0);
				double transition = getDouble(obj, "sunSizeTransitionTime", -1.0);

				java.util.List<HeatLayer> layers = new java.util.ArrayList<>();
				JsonElement heatLayersEl = obj.get("heatLayers");
				if (heatLayersEl != null && heatLayersEl.isJsonArray()) {
					JsonArray arr = heatLayersEl.getAsJsonArray();
					// Layers without a finite day and a positive finite multiplier are skipped.
					// The rest are sorted by day below, and List.sort is stable, so layers sharing
					// a day keep file order and the last of them wins in lookups.
					for (JsonElement e : arr) {
						if (e == null || !e.isJsonObject()) continue;
						JsonObject o = e.getAsJsonObject();
						double day = getDouble(o, "day", Double.NaN);
						double mult = getDouble(o, "sunSizeMultiplier", Double.NaN);
						if (!Double.isFinite(day) || !Double.isFinite(mult) || mult <= 0.0) continue;
						layers.add(new HeatLayer(day, mult));
					}
				}
				layers.sort(Comparator.comparingDouble(a -> a.day));

				return new SunSizeCurve(phaseOneDay, phaseOneMult, phaseTwoDay, phaseTwoMult, transition, layers);
			}
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Only JSON number primitives count; a quoted number such as "5", a missing key or a
	 * non-finite value returns the fallback.
	 */
	private static double getDouble(JsonObject obj, String key, double fallback) {
		if (obj == null || key == null) return fallback;
		try {
			JsonElement e = obj.get(key);
			if (e == null || !e.isJsonPrimitive()) return fallback;
			if (!e.getAsJsonPrimitive().isNumber()) return fallback;
			double d = e.getAsDouble();
			return Double.isFinite(d) ? d : fallback;
		} catch (Throwable ignored) {
			return fallback;
		}
	}

}
