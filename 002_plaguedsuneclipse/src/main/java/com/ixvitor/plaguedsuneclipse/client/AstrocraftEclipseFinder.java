/*
 * Finds a planet time at which the reflected planet mod shows a solar or lunar eclipse. It does
 * this by rebuilding the mod's render list at probe times and reading occultation values from the
 * sun or moon render. A search runs coarse, medium and fine grid scans around a centre time, and
 * in ritual mode adds a hill-climb; every probe goes through evaluate, which is routed to the
 * render thread, so callers on other threads queue the work there and wait for it. Each probe
 * points AstrocraftTimeOverrideState at the probe time and restores the caller's previous override
 * afterwards. Reflected members, the last sun and moon indices, the learned new-moon centre,
 * filter overrides and telemetry counters live in static volatile or lock-guarded fields shared by
 * every caller.
 */
package com.ixvitor.plaguedsuneclipse.client;

import com.ixvitor.plaguedsuneclipse.config.PseCommonConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only helper whose private constructor prevents instances; marked client-only because it
 * drives render-side state of the planet mod.
 */
@Environment(EnvType.CLIENT)
public final class AstrocraftEclipseFinder {
	private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/AstrocraftEclipseFinder");

	/**
	 * Reflected class names and texture ids; texture ids are matched through idEquals after
	 * backslashes become slashes.
	 */
	private static final String ASTROCRAFT_PLANET_MANAGER = "mod.lwhrvw.astrocraft.planets.PlanetManager";
	private static final String ASTROCRAFT_PLANET_RENDERER = "mod.lwhrvw.astrocraft.planets.PlanetRenderer";
	private static final String ASTROCRAFT_STAR_RENDERER = "mod.lwhrvw.astrocraft.StarRenderer";
	/**
	 * Sun textures (mod, then vanilla) and moon textures (mod, then vanilla); a texture search
	 * tries the mod id first and the vanilla id second.
	 */
	private static final String ASTROCRAFT_SUN_TEXTURE_ID = "astrocraft:textures/planets/sun.png";
	private static final String VANILLA_SUN_TEXTURE_ID = "minecraft:textures/environment/sun.png";
	private static final String ASTROCRAFT_MOON_TEXTURE_ID = "astrocraft:textures/planets/moon.png";
	private static final String VANILLA_MOON_PHASES_TEXTURE_ID = "minecraft:textures/environment/moon_phases.png";

	private AstrocraftEclipseFinder() {
	}

	/**
	 * One search sample, holding the planet time and the raw, unclamped strength; scans keep the
	 * strongest sample seen.
	 */
	@Environment(EnvType.CLIENT)
	private record Candidate(double planetTime, double strength) {
	}

	/**
	 * SOLAR scores a render by the larger of its occulted and inShadow readings, LUNAR by inShadow
	 * alone (see evaluate).
	 */
	@Environment(EnvType.CLIENT)
	public enum Kind {
		SOLAR,
		LUNAR
	}

	/**
	 * Outcome of findAndLock and getCurrentPlanetTime; a failure carries a NaN time and strength
	 * 0.0, unlike SearchResult, which uses NaN for both.
	 */
	@Environment(EnvType.CLIENT)
	public record Result(boolean ok, String message, double lockedTime, double strength) {
		static Result ok(double t, double s) {
			return new Result(true, "ok", t, s);
		}

		static Result fail(String msg) {
			return new Result(false, msg, Double.NaN, 0.0);
		}
	}

	/**
	 * Wraps one evaluated value so that null can mean the probe produced nothing, as distinct from
	 * a real 0.0 such as a fast reject.
	 */
	@Environment(EnvType.CLIENT)
	private record Strength(double value) {
	}

	/**
	 * Search outcome with strength clamped to [0,1]. The three-argument fail keeps the best
	 * sample, so callers can show how close a cancelled or below-threshold search came.
	 */
	@Environment(EnvType.CLIENT)
	public record SearchResult(boolean ok, String message, double planetTime, double strength01) {
		public static SearchResult ok(double planetTime, double strength01) {
			return new SearchResult(true, "ok", planetTime, strength01);
		}

		public static SearchResult fail(String message) {
			return new SearchResult(false, message, Double.NaN, Double.NaN);
		}

		public static SearchResult fail(String message, double bestPlanetTime, double bestStrength01) {
			return new SearchResult(false, message, bestPlanetTime, bestStrength01);
		}
	}

	/**
	 * Progress report: pass name, loop index out of steps, the time being probed, and the best
	 * time and raw strength so far (NaN before any hit).
	 */
	@Environment(EnvType.CLIENT)
	public record SearchProgress(
		String pass,
		int i,
		int steps,
		double sampleTime,
		double bestTime,
		double bestStrength
	) {
	}

	/**
	 * Reflected entry points resolved once by getCache: the static renderAll and getPlanetTime
	 * methods and the static renders field.
	 */
	@Environment(EnvType.CLIENT)
	private record MethodHandleCache(
		Class<?> planetManagerClass,
		java.lang.reflect.Method planetManagerRenderAll,
		java.lang.reflect.Method planetManagerGetPlanetTime,
		Class<?> planetRendererClass,
		java.lang.reflect.Field planetRendererRendersField
	) {
	}

	/**
	 * Members of the render, disk and model classes, taken from the first render in the list.
	 * lastSunIndex and lastMoonIndex remember where the sun and moon were last found, with -1
	 * meaning unknown. Records are immutable, so changing an index means publishing a new copy.
	 */
	@Environment(EnvType.CLIENT)
	private record RenderEvalCache(
		java.lang.reflect.Method renderCalcOccultations,
		java.lang.reflect.Field renderOcculted,
		java.lang.reflect.Field renderInShadow,
		java.lang.reflect.Method renderGetPhase,
		java.lang.reflect.Method renderGetDisk,
		java.lang.reflect.Field diskModel,
		java.lang.reflect.Field modelTexture,
		java.lang.reflect.Method modelGetRenderer,
		int lastSunIndex,
		int lastMoonIndex
	) {
	}

	/**
	 * reflectionCached turns true after the first lookup attempt even if that attempt failed, so a
	 * failed lookup is never retried and callers fall back to per-call Class.forName lookups.
	 */
	private static volatile boolean reflectionCached;
	private static volatile MethodHandleCache cache;
	/**
	 * Resolved at most once under the class lock; a null method with the flag set means the method
	 * is absent and is skipped.
	 */
	private static volatile java.lang.reflect.Method starRendererInitDynamicStars;
	private static volatile boolean starRendererInitDynamicStarsResolved;
	private static volatile RenderEvalCache renderEvalCache;

	/**
	 * Guards renderEvalInFlight, so at most one cross-thread evaluation is pending on the render
	 * thread at a time.
	 */
	private static final Object RENDER_EVAL_MUTEX = new Object();
	private static volatile java.util.concurrent.CompletableFuture<Strength> renderEvalInFlight;

	/**
	 * Fast-reject window used when no finite override is set: a solar probe scores 0.0 without
	 * occultation math when the moon phase lies more than this many degrees from the new-moon
	 * centre.
	 */
	private static final double SOLAR_NEW_MOON_MAX_SEPARATION_DEGREES_DEFAULT = 30.0;
	/**
	 * A null override means the default applies: fast reject on, 30 degrees, and the learned
	 * centre.
	 */
	private static volatile Boolean solarNewMoonFastRejectEnabledOverride;
	private static volatile Double solarNewMoonMaxSeparationOverrideDegrees;
	private static volatile Integer solarNewMoonCenterOverrideDegrees;

	@Environment(EnvType.CLIENT)
	public record SolarNewMoonFilterConfig(
		@Nullable Boolean enabledOverride,
		@Nullable Double maxSeparationOverrideDegrees,
		@Nullable Integer centerOverrideDegrees
	) {
		public @Nullable Boolean enabledOverride() {
			return enabledOverride;
		}

		public @Nullable Double maxSeparationOverrideDegrees() {
			return maxSeparationOverrideDegrees;
		}

		public @Nullable Integer centerOverrideDegrees() {
			return centerOverrideDegrees;
		}
	}

	/**
	 * Captures the three overrides so a caller can change them temporarily and put them back with
	 * restoreSolarNewMoonFilterConfig.
	 */
	public static SolarNewMoonFilterConfig snapshotSolarNewMoonFilterConfig() {
		return new SolarNewMoonFilterConfig(
			solarNewMoonFastRejectEnabledOverride,
			solarNewMoonMaxSeparationOverrideDegrees,
			solarNewMoonCenterOverrideDegrees
		);
	}

	/**
	 * Null clears all three overrides back to the defaults. Otherwise the values are copied as
	 * given, without the 0/180 check that setSolarNewMoonCenterOverrideDegrees applies.
	 */
	public static void restoreSolarNewMoonFilterConfig(@Nullable SolarNewMoonFilterConfig cfg) {
		if (cfg == null) {
			solarNewMoonFastRejectEnabledOverride = null;
			solarNewMoonMaxSeparationOverrideDegrees = null;
			solarNewMoonCenterOverrideDegrees = null;
			return;
		}
		solarNewMoonFastRejectEnabledOverride = cfg.enabledOverride;
		solarNewMoonMaxSeparationOverrideDegrees = cfg.maxSeparationOverrideDegrees;
		solarNewMoonCenterOverrideDegrees = cfg.centerOverrideDegrees;
	}

	public static void setSolarNewMoonFastRejectEnabledOverride(@Nullable Boolean enabled) {
		solarNewMoonFastRejectEnabledOverride = enabled;
	}

	public static void setSolarNewMoonMaxSeparationOverrideDegrees(@Nullable Double maxSeparationDegrees) {
		solarNewMoonMaxSeparationOverrideDegrees = maxSeparationDegrees;
	}

	/**
	 * Only null, 0 and 180 are accepted; any other value is ignored and leaves the previous
	 * override in place.
	 */
	public static void setSolarNewMoonCenterOverrideDegrees(@Nullable Integer centerDegrees) {
		if (centerDegrees == null) {
			solarNewMoonCenterOverrideDegrees = null;
			return;
		}
		if (centerDegrees != 0 && centerDegrees != 180) {
			return;
		}
		solarNewMoonCenterOverrideDegrees = centerDegrees;
	}

	/**
	 * Null counts as enabled, so only an explicit false turns the fast reject off.
	 */
	private static boolean isSolarNewMoonFastRejectEnabledEffective() {
		Boolean override = solarNewMoonFastRejectEnabledOverride;
		return override == null || override;
	}

	/**
	 * A null, NaN or infinite override falls back to 30 degrees. A zero or negative value passes
	 * through here and disables the reject at its use site, which requires maxSep > 0.
	 */
	private static double getSolarNewMoonMaxSeparationDegreesEffective() {
		Double override = solarNewMoonMaxSeparationOverrideDegrees;
		return override != null && Double.isFinite(override) ? override : SOLAR_NEW_MOON_MAX_SEPARATION_DEGREES_DEFAULT;
	}

	/**
	 * Centre learned from the first solar probe that scores at least 0.05: 0 when the moon phase
	 * separation is below 90 degrees, 180 otherwise. It stays null until such a probe occurs.
	 */
	private static volatile Integer solarNewMoonCenterDegrees;

	/**
	 * The override wins over the learned centre; when both are null, the fast reject measures
	 * distance to whichever of 0 or 180 is nearer.
	 */
	private static @Nullable Integer getEffectiveSolarNewMoonCenterDegrees() {
		Integer override = solarNewMoonCenterOverrideDegrees;
		return override != null ? override : solarNewMoonCenterDegrees;
	}

	/**
	 * Snapshot and restore pair for the learned centre; restore ignores any value other than null,
	 * 0 and 180 and keeps the current value.
	 */
	public static @Nullable Integer snapshotSolarNewMoonCenterCalibrationDegrees() {
		return solarNewMoonCenterDegrees;
	}

	public static void restoreSolarNewMoonCenterCalibrationDegrees(@Nullable Integer centerDegrees) {
		if (centerDegrees == null) {
			solarNewMoonCenterDegrees = null;
			return;
		}
		if (centerDegrees != 0 && centerDegrees != 180) {
			return;
		}
		solarNewMoonCenterDegrees = centerDegrees;
	}

	/**
	 * Moon phase reading: the raw getPhase value, its separation folded into [0,180], and the
	 * centre in effect at the time of reading.
	 */
	@Environment(EnvType.CLIENT)
	public record MoonPhaseResult(
		boolean ok,
		String message,
		double rawPhaseDegrees,
		double separationDegrees,
		@Nullable Integer solarNewMoonCenterDegrees
	) {
		static MoonPhaseResult ok(double rawPhaseDegrees, double separationDegrees, @Nullable Integer solarNewMoonCenterDegrees) {
			return new MoonPhaseResult(true, "ok", rawPhaseDegrees, separationDegrees, solarNewMoonCenterDegrees);
		}

		static MoonPhaseResult fail(String msg) {
			return new MoonPhaseResult(false, msg, Double.NaN, Double.NaN, null);
		}
	}

	/**
	 * EVAL_TELEMETRY_LOCK guards every read and write of the evalTelemetry counters;
	 * evalTelemetryEnabled decides whether evaluate counts anything at all.
	 */
	private static final Object EVAL_TELEMETRY_LOCK = new Object();
	private static volatile boolean evalTelemetryEnabled;
	private static final EvalTelemetry evalTelemetry = new EvalTelemetry();

	/**
	 * Mutable counters, touched only while EVAL_TELEMETRY_LOCK is held.
	 */
	@Environment(EnvType.CLIENT)
	private static final class EvalTelemetry {
		long evalCalls;
		long evalNullResults;
		long fastRejectSolarNewMoon;
		long occultationCalcs;
		/**
		 * renderThreadBackpressure counts cross-thread evaluations refused because another was
		 * still pending. nanosTotal sums only the time of evaluate calls that ran inline.
		 */
		long renderThreadBackpressure;
		long nanosTotal;

		void reset() {
			this.evalCalls = 0L;
			this.evalNullResults = 0L;
			this.fastRejectSolarNewMoon = 0L;
			this.occultationCalcs = 0L;
			this.renderThreadBackpressure = 0L;
			this.nanosTotal = 0L;
		}
	}

	@Environment(EnvType.CLIENT)
	public record EvalTelemetrySnapshot(
		long evalCalls,
		long evalNullResults,
		long fastRejectSolarNewMoon,
		long occultationCalcs,
		long renderThreadBackpressure,
		long nanosTotal
	) {
	}

	public static void setEvalTelemetryEnabled(boolean enabled) {
		evalTelemetryEnabled = enabled;
	}

	public static boolean isEvalTelemetryEnabled() {
		return evalTelemetryEnabled;
	}

	public static void resetEvalTelemetry() {
		synchronized (EVAL_TELEMETRY_LOCK) {
			evalTelemetry.reset();
		}
	}

	/**
	 * Copies all counters under the lock, so the snapshot is consistent across fields.
	 */
	public static EvalTelemetrySnapshot snapshotEvalTelemetry() {
		synchronized (EVAL_TELEMETRY_LOCK) {
			return new EvalTelemetrySnapshot(
				evalTelemetry.evalCalls,
				evalTelemetry.evalNullResults,
				evalTelemetry.fastRejectSolarNewMoon,
				evalTelemetry.occultationCalcs,
				evalTelemetry.renderThreadBackpressure,
				evalTelemetry.nanosTotal
			);
		}
	}

	/**
	 * Resolves render, disk and model members from the classes of the first list entry, then uses
	 * them on every render. A null result is not stored, so the next call retries. Once stored,
	 * the cache is never rebuilt, though its index fields are replaced through copies.
	 */
	private static RenderEvalCache getOrCreateRenderEvalCache(ArrayList<?> renders) {
		RenderEvalCache existing = renderEvalCache;
		if (existing != null) return existing;
		if (renders == null || renders.isEmpty()) return null;
		Object first = renders.get(0);
		if (first == null) return null;
		try {
			Class<?> renderClass = first.getClass();
			java.lang.reflect.Method calc = renderClass.getMethod("calcOccultations");
			java.lang.reflect.Method getPhase = renderClass.getMethod("getPhase");
			java.lang.reflect.Method getDisk = renderClass.getMethod("getDisk");
			// occulted and inShadow are non-public fields, hence getDeclaredField plus
			// setAccessible. getDeclaredField only looks at the class itself, not its
			// superclasses.
			java.lang.reflect.Field occulted = renderClass.getDeclaredField("occulted");
			occulted.setAccessible(true);
			java.lang.reflect.Field inShadow = renderClass.getDeclaredField("inShadow");
			inShadow.setAccessible(true);

			// The disk and model are read from this first render only to learn their classes.
			Object disk = getDisk.invoke(first);
			if (disk == null) return null;
			Class<?> diskClass = disk.getClass();
			java.lang.reflect.Field modelField = diskClass.getDeclaredField("model");
			modelField.setAccessible(true);
			Object model = modelField.get(disk);
			if (model == null) return null;
			Class<?> modelClass = model.getClass();
			java.lang.reflect.Field textureField = modelClass.getDeclaredField("texture");
			textureField.setAccessible(true);
			java.lang.reflect.Method getRenderer = null;
			try {
				// getRenderer is optional; if it is absent the slot stays null and name lookups
				// fall back to per-model reflection.
				getRenderer = modelClass.getMethod("getRenderer");
			} catch (Throwable ignored) {
			}
			RenderEvalCache created = new RenderEvalCache(
				calc,
				occulted,
				inShadow,
				getPhase,
				getDisk,
				modelField,
				textureField,
				getRenderer,
				-1,
				-1
			);
			// Published without locking: two racing callers can each build a cache, and the last
			// volatile write wins.
			renderEvalCache = created;
			return created;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Finds the moon render. It re-checks the cached lastMoonIndex by renderer name and then by
	 * texture, then scans for renderer name MOON, then for the mod's moon texture, and finally for
	 * the vanilla moon phases texture. A hit from any scan is stored back as lastMoonIndex; null
	 * means nothing matched.
	 */
	private static Object findMoonRender(ArrayList<?> renders, RenderEvalCache rc) {
		if (renders == null || renders.isEmpty()) return null;
		int cachedIndex = -1;
		RenderEvalCache currentCache = renderEvalCache;
		if (currentCache != null) cachedIndex = currentCache.lastMoonIndex;
		// The cached index can be stale after a rebuild, so the entry is verified rather than
		// trusted; an out-of-range index is skipped.
		if (cachedIndex >= 0 && cachedIndex < renders.size()) {
			Object r = renders.get(cachedIndex);
			String rendererName = tryGetDiskRendererNameString(r, rc);
			if (rendererName != null && rendererName.equals("MOON")) return r;
			String tex = tryGetDiskTextureIdString(r);
			if (tex != null && (idEquals(tex, ASTROCRAFT_MOON_TEXTURE_ID) || idEquals(tex, VANILLA_MOON_PHASES_TEXTURE_ID))) return r;
		}
		for (int i = 0; i < renders.size(); i++) {
			Object r = renders.get(i);
			String rendererName = tryGetDiskRendererNameString(r, rc);
			if (rendererName != null && rendererName.equals("MOON")) {
				// The index is written only if a cache already exists; the copy takes the new moon
				// index and keeps the sun index.
				RenderEvalCache prev = renderEvalCache;
				if (prev != null) {
					renderEvalCache = new RenderEvalCache(
						prev.renderCalcOccultations,
						prev.renderOcculted,
						prev.renderInShadow,
						prev.renderGetPhase,
						prev.renderGetDisk,
						prev.diskModel,
						prev.modelTexture,
						prev.modelGetRenderer,
						prev.lastSunIndex,
						i
					);
				}
				return r;
			}
		}
		// Texture fallback for renders whose model has no readable renderer name.
		int found = findFirstByTexture(renders, ASTROCRAFT_MOON_TEXTURE_ID);
		if (found < 0) found = findFirstByTexture(renders, VANILLA_MOON_PHASES_TEXTURE_ID);
		if (found >= 0) {
			Object r = renders.get(found);
			RenderEvalCache prev = renderEvalCache;
			if (prev != null) {
				renderEvalCache = new RenderEvalCache(
					prev.renderCalcOccultations,
					prev.renderOcculted,
					prev.renderInShadow,
					prev.renderGetPhase,
					prev.renderGetDisk,
					prev.diskModel,
					prev.modelTexture,
					prev.modelGetRenderer,
					prev.lastSunIndex,
					found
				);
			}
			return r;
		}
		return null;
	}

	/**
	 * Reads the moon's phase. With rebuildRenders, the mod's render list is emptied and renderAll
	 * runs at whatever time is in effect; without it, the list already present is read. Every
	 * failure, including reflection errors, comes back as a fail result rather than an exception.
	 */
	public static MoonPhaseResult getMoonPhase(boolean rebuildRenders) {
		if (!isAvailable()) return MoonPhaseResult.fail("Astrocraft not loaded");
		try {
			if (rebuildRenders) {
				try {
					// getRendersList returns the mod's own list object, so clear() empties the
					// mod's state before renderAll runs; a failure to read or clear is ignored.
					ArrayList<?> pre = getRendersList();
					if (pre != null && !pre.isEmpty()) pre.clear();
				} catch (Throwable ignored) {
				}
				MethodHandleCache handles = getCache();
				if (handles != null) {
					// initDynamicStars is attempted before every renderAll call in this class.
					tryInitAstrocraftDynamicStars();
					handles.planetManagerRenderAll.invoke(null);
				} else {
					Class<?> planetManager = Class.forName(ASTROCRAFT_PLANET_MANAGER);
					tryInitAstrocraftDynamicStars();
					planetManager.getMethod("renderAll").invoke(null);
				}
			}
			ArrayList<?> renders = getRendersList();
			if (renders == null || renders.isEmpty()) return MoonPhaseResult.fail("No Astrocraft renders available (list empty)");
			RenderEvalCache rc = getOrCreateRenderEvalCache(renders);
			if (rc == null) return MoonPhaseResult.fail("Could not reflect Render.getPhase() / Render.getDisk()");
			Object moon = findMoonRender(renders, rc);
			if (moon == null) return MoonPhaseResult.fail("Moon render not detected");
			Object phaseObj = rc.renderGetPhase.invoke(moon);
			if (!(phaseObj instanceof Number)) return MoonPhaseResult.fail("Moon getPhase() did not return a number");
			double raw = ((Number)phaseObj).doubleValue();
			if (!Double.isFinite(raw)) return MoonPhaseResult.fail("Moon getPhase() was not finite");
			// Folds the raw phase into an angular separation in [0,180]. For example, raw -370
			// becomes 370 and then 10, and raw 200 becomes 160.
			double separation = Math.abs(raw);
			separation = separation % 360.0;
			if (separation > 180.0) separation = 360.0 - separation;
			// Reports the effective centre: the override if one is set, otherwise the learned
			// value, which may be null.
			return MoonPhaseResult.ok(raw, separation, getEffectiveSolarNewMoonCenterDegrees());
		} catch (Throwable t) {
			return MoonPhaseResult.fail("Failed to read moon phase: " + t.getClass().getSimpleName());
		}
	}

	/**
	 * Samples the moon phase at any planet time. On the render thread the sample runs inline.
	 * Elsewhere it is queued with recordRenderCall and the caller waits up to 750 ms; the queued
	 * call may still run after a timeout has been reported.
	 */
	public static MoonPhaseResult getMoonPhaseAtPlanetTime(double planetTime) {
		if (!Double.isFinite(planetTime)) return MoonPhaseResult.fail("planetTime was not finite");
		if (!isAvailable()) return MoonPhaseResult.fail("Astrocraft not loaded");
		if (RenderSystem.isOnRenderThreadOrInit()) {
			return getMoonPhaseAtPlanetTimeOnRenderThread(planetTime);
		}
		java.util.concurrent.CompletableFuture<MoonPhaseResult> fut = new java.util.concurrent.CompletableFuture<>();
		try {
			RenderSystem.recordRenderCall(() -> {
				try {
					fut.complete(getMoonPhaseAtPlanetTimeOnRenderThread(planetTime));
				} catch (Throwable t) {
					fut.complete(MoonPhaseResult.fail("phase sample failed: " + t.getClass().getSimpleName()));
				}
			});
		} catch (Throwable t) {
			return MoonPhaseResult.fail("phase sample enqueue failed: " + t.getClass().getSimpleName());
		}
		try {
			// Any failure of the wait, whether a timeout, interruption or execution error, is
			// reported as a timeout.
			return fut.get(750L, java.util.concurrent.TimeUnit.MILLISECONDS);
		} catch (Throwable ignored) {
			return MoonPhaseResult.fail("phase sample timed out");
		}
	}

	/**
	 * Switches the override to planetTime, rebuilds, and reads the phase. In finally it restores
	 * the previous time and reason, or disables the override, so the caller's lock survives the
	 * sample.
	 */
	private static MoonPhaseResult getMoonPhaseAtPlanetTimeOnRenderThread(double planetTime) {
		boolean wasEnabled = false;
		double prevTime = Double.NaN;
		String prevReason = null;
		try {
			// If isEnabled throws, wasEnabled stays false and finally disables the override. If a
			// later getter throws, finally re-enables with whatever was read so far (a NaN time or
			// a null reason).
			wasEnabled = AstrocraftTimeOverrideState.isEnabled();
			if (wasEnabled) {
				prevTime = AstrocraftTimeOverrideState.getPlanetTime();
				prevReason = AstrocraftTimeOverrideState.getReason();
			}
			AstrocraftTimeOverrideState.enable(planetTime, "pseclipse-phase-sample");
			return getMoonPhase(true);
		} finally {
			if (wasEnabled) {
				AstrocraftTimeOverrideState.enable(prevTime, prevReason);
			} else {
				AstrocraftTimeOverrideState.disable();
			}
		}
	}

	/**
	 * Double-checked lazy lookup. The fast path reads both volatiles without locking. Inside the
	 * class lock the lookup runs once, and reflectionCached is set in finally, so a failure caches
	 * null permanently.
	 */
	private static MethodHandleCache getCache() {
		MethodHandleCache handles = cache;
		if (reflectionCached && handles != null) return handles;
		synchronized (AstrocraftEclipseFinder.class) {
			handles = cache;
			if (reflectionCached && handles != null) return handles;
			try {
				Class<?> planetManager = Class.forName(ASTROCRAFT_PLANET_MANAGER);
				java.lang.reflect.Method renderAll = planetManager.getMethod("renderAll");
				java.lang.reflect.Method getPlanetTime = planetManager.getMethod("getPlanetTime");
				Class<?> planetRenderer = Class.forName(ASTROCRAFT_PLANET_RENDERER);
				java.lang.reflect.Field rendersField = planetRenderer.getDeclaredField("renders");
				rendersField.setAccessible(true);
				cache = new MethodHandleCache(planetManager, renderAll, getPlanetTime, planetRenderer, rendersField);
			} catch (Throwable ignored) {
				cache = null;
			} finally {
				reflectionCached = true;
			}
			return cache;
		}
	}

	/**
	 * True when a mod with id astrocraft is loaded; the search, rebuild and phase entry points
	 * return early when it is false.
	 */
	public static boolean isAvailable() {
		return FabricLoader.getInstance().isModLoaded("astrocraft");
	}

	/**
	 * Wraps the live planet time in a Result; the strength field is always 0.0 here.
	 */
	public static Result getCurrentPlanetTime() {
		if (!isAvailable()) return Result.fail("Astrocraft not loaded");
		double current = getPlanetTimeUnchecked();
		if (!Double.isFinite(current)) return Result.fail("Could not read Astrocraft planet time");
		return Result.ok(current, 0.0);
	}

	/**
	 * Empties and rebuilds the mod's render list at the current time. On the render thread it runs
	 * inline; otherwise it is queued there without waiting. If the thread check or the queuing
	 * throws, it runs inline on the calling thread. All errors inside the rebuild are swallowed.
	 */
	public static void forceRebuild() {
		if (!isAvailable()) return;
		Runnable rebuild = () -> {
			try {
				try {
					ArrayList<?> pre = getRendersList();
					if (pre != null && !pre.isEmpty()) pre.clear();
				} catch (Throwable ignored) {
				}
				MethodHandleCache handles = getCache();
				if (handles != null) {
					tryInitAstrocraftDynamicStars();
					handles.planetManagerRenderAll.invoke(null);
				} else {
					Class<?> planetManager = Class.forName(ASTROCRAFT_PLANET_MANAGER);
					tryInitAstrocraftDynamicStars();
					planetManager.getMethod("renderAll").invoke(null);
				}
			} catch (Throwable ignored) {
			}
		};
		try {
			if (RenderSystem.isOnRenderThreadOrInit()) rebuild.run();
			else RenderSystem.recordRenderCall(rebuild::run);
		} catch (Throwable ignored) {
			rebuild.run();
		}
	}

	/**
	 * Like forceRebuild, except that when a time override is active, the rebuild runs at the
	 * locked time moved up by one ulp, and the locked time is put back in finally.
	 */
	public static void forceHardRebuild() {
		if (!isAvailable()) return;
		Runnable rebuild = () -> {
			boolean override = false;
			double lockedTime = Double.NaN;
			double nudgedTime = Double.NaN;
			try {
				override = AstrocraftTimeOverrideState.isEnabled();
				if (override) {
					lockedTime = AstrocraftTimeOverrideState.getPlanetTime();
					// Example: a locked time of 10.0 gives nextUp 10.000000000000002. If nextUp is
					// not finite (as for Double.MAX_VALUE) or is unchanged, 1e-9 is added instead.
					nudgedTime = Math.nextUp(lockedTime);
					if (!Double.isFinite(nudgedTime) || nudgedTime == lockedTime) {
						nudgedTime = lockedTime + 1e-9;
					}
				}
			} catch (Throwable ignored) {
				override = false;
			}
			try {
				if (override) {
					AstrocraftTimeOverrideState.setPlanetTime(nudgedTime);
				}
				try {
					ArrayList<?> pre = getRendersList();
					if (pre != null && !pre.isEmpty()) pre.clear();
				} catch (Throwable ignored) {
				}
				MethodHandleCache handles = getCache();
				if (handles != null) {
					tryInitAstrocraftDynamicStars();
					handles.planetManagerRenderAll.invoke(null);
				} else {
					Class<?> planetManager = Class.forName(ASTROCRAFT_PLANET_MANAGER);
					tryInitAstrocraftDynamicStars();
					planetManager.getMethod("renderAll").invoke(null);
				}
			} catch (Throwable ignored) {
			} finally {
				// Restores the exact locked time even when the rebuild threw.
				if (override) {
					try {
						AstrocraftTimeOverrideState.setPlanetTime(lockedTime);
					} catch (Throwable ignored) {
					}
				}
			}
		};
		try {
			if (RenderSystem.isOnRenderThreadOrInit()) rebuild.run();
			else RenderSystem.recordRenderCall(rebuild::run);
		} catch (Throwable ignored) {
			rebuild.run();
		}
	}

	/**
	 * Searches around the current planet time. On success it enables the override at the best time
	 * with the given reason and rebuilds at once. A negative minStrength selects ritual mode with
	 * the configured totality threshold.
	 */
	public static Result findAndLock(Kind kind, double minStrength, String reason) {
		if (!isAvailable()) return Result.fail("Astrocraft not loaded");
		Result now = getCurrentPlanetTime();
		if (!now.ok()) return now;
		double current = now.lockedTime();

		SearchResult best = searchHierarchical(kind, minStrength, current);
		if (!best.ok()) return Result.fail(best.message());

		// enable runs on the calling thread; forceRebuild then runs or queues the rebuild at that
		// time.
		AstrocraftTimeOverrideState.enable(best.planetTime(), reason);
		forceRebuild();
		LOGGER.info("Locked Astrocraft planetTime={} for {} eclipse (strength={})", best.planetTime(), kind, best.strength01());
		return Result.ok(best.planetTime(), best.strength01());
	}

	/**
	 * Runs the search without a progress callback or cancellation.
	 */
	public static SearchResult searchHierarchical(Kind kind, double minStrength, double centerPlanetTime) {
		return searchHierarchical(kind, minStrength, centerPlanetTime, null, null);
	}

	/**
	 * Coarse-to-fine search. It scans a ±2.0 window at step 0.01, then ±0.1 at step 0.001 around
	 * the best, then ±0.01 at step 0.0001. Each pass is seeded with the previous best, so the
	 * result never weakens, and each stops early once the threshold is reached. It fails when
	 * nothing was sampled, when cancelled (keeping the best so far), on a non-finite best, or when
	 * the clamped best is below the threshold.
	 */
	public static SearchResult searchHierarchical(
		Kind kind,
		double minStrength,
		double centerPlanetTime,
		@Nullable Consumer<SearchProgress> onProgress,
		@Nullable BooleanSupplier cancelled
	) {
		if (!isAvailable()) return SearchResult.fail("Astrocraft not loaded");

		// Negative minStrength means ritual mode, with the threshold read from config (0.999999 if
		// reading throws). Otherwise minStrength is clamped to [0,1], so 1.5 becomes 1.0.
		double threshold = minStrength < 0.0 ? getRitualTotalityThreshold() : clamp01(minStrength);

		Candidate best;
		if (minStrength < 0.0) {
			// Ritual mode runs the coarse grid twice, the second pass shifted half a step (0.005)
			// later, and keeps the stronger result; a tie keeps the first. A peak lying between
			// the grid points of one pass can be caught by the other.
			Candidate first = scanWithProgressOffset(kind, centerPlanetTime, 2.0, 0.01, 0.0, null, threshold, "coarse", onProgress, cancelled);
			Candidate second = scanWithProgressOffset(kind, centerPlanetTime, 2.0, 0.01, 0.5, null, threshold, "coarse2", onProgress, cancelled);
			if (first == null) best = second;
			else if (second == null) best = first;
			else best = second.strength > first.strength ? second : first;
		} else {
			best = scanWithProgressOffset(kind, centerPlanetTime, 2.0, 0.01, 0.0, null, threshold, "coarse", onProgress, cancelled);
		}
		// A null best here means every coarse sample was null, or the scan was cancelled before
		// any hit.
		if (best == null) return SearchResult.fail(cancelled != null && cancelled.getAsBoolean() ? "Cancelled" : "No render candidates found (sun/moon render not detected)");
		// Each refining pass is centred on the previous best and takes it as seed, so a pass whose
		// samples all fail still returns that seed.
		best = scanWithProgress(kind, best.planetTime, 0.1, 0.001, best, threshold, "medium", onProgress, cancelled);
		best = scanWithProgress(kind, best.planetTime, 0.01, 0.0001, best, threshold, "fine", onProgress, cancelled);

		// Ritual mode: refine around the local peak.
		if (minStrength < 0.0 && best != null && Double.isFinite(best.planetTime) && Double.isFinite(best.strength)) {
			best = refineLocalPeak(kind, best, threshold, onProgress, cancelled);
		}

		// Cancellation is checked again after all passes, because scans return their best so far
		// when cancelled instead of signalling it.
		try {
			if (cancelled != null && cancelled.getAsBoolean()) {
				double bt = best == null ? Double.NaN : best.planetTime;
				double bs = best == null ? Double.NaN : clamp01(best.strength);
				return SearchResult.fail("Cancelled", bt, bs);
			}
		} catch (Throwable ignored) {
		}
		if (best == null || !Double.isFinite(best.planetTime) || !Double.isFinite(best.strength)) {
			return SearchResult.fail("Search failed (non-finite result)");
		}

		double bestStrength01 = clamp01(best.strength);
		// The 1e-12 slack lets a best of 0.9999989999999 pass a 0.999999 threshold:
		// 0.9999989999999 + 1e-12 = 0.9999990000009.
		if (bestStrength01 + 1e-12 < threshold) {
			return SearchResult.fail("Did not reach threshold (best=" + bestStrength01 + ")", best.planetTime, bestStrength01);
		}
		return SearchResult.ok(best.planetTime, bestStrength01);
	}

	/**
	 * Hill-climb around seed. Each round probes planetTime − step, then planetTime + step from the
	 * possibly moved best, keeps any improvement, and returns at once when stopAt is reached. A
	 * round with no improvement halves the step. The loop ends after 48 rounds, or once the step
	 * drops below 5e-8, which takes eleven halvings from 1e-4 (1e-4 / 2048 ≈ 4.9e-8).
	 */
	private static Candidate refineLocalPeak(
		Kind kind,
		Candidate seed,
		double stopAt,
		@Nullable Consumer<SearchProgress> onProgress,
		@Nullable BooleanSupplier cancelled
	) {
		Candidate best = seed;
		// Probe both neighbours; halve the step whenever neither improves.
		double step = 1.0e-4;
		double minStep = 5.0e-8;
		int maxIterations = 48;

		for (int iter = 0; iter < maxIterations && step >= minStep; iter++) {
			try {
				if (cancelled != null && cancelled.getAsBoolean()) break;
			} catch (Throwable ignored) {
			}

			boolean improved = false;
			double leftT = best.planetTime - step;
			// A null or non-finite probe never counts as an improvement.
			Strength leftS = evaluate(kind, leftT);
			if (leftS != null && Double.isFinite(leftS.value) && leftS.value > best.strength) {
				best = new Candidate(leftT, leftS.value);
				improved = true;
				if (best.strength >= stopAt) return best;
			}

			// Measured from the updated best, so after a left move the right probe lands back on
			// the previous best's time.
			double rightT = best.planetTime + step;
			Strength rightS = evaluate(kind, rightT);
			if (rightS != null && Double.isFinite(rightS.value) && rightS.value > best.strength) {
				best = new Candidate(rightT, rightS.value);
				improved = true;
				if (best.strength >= stopAt) return best;
			}

			// Reports on rounds 0, 8, 16 and so on, filling both the sample and best slots with
			// the best time.
			if (onProgress != null && (iter & 7) == 0) {
				try {
					onProgress.accept(new SearchProgress("micro", iter, maxIterations, best.planetTime, best.planetTime, best.strength));
				} catch (Throwable ignored) {
				}
			}

			if (!improved) {
				step *= 0.5;
			}
		}
		return best;
	}

	/**
	 * Reads the ritual threshold from config, falls back to 0.999999 if config access throws, and
	 * clamps the result to [0,1].
	 */
	private static double getRitualTotalityThreshold() {
		double v;
		try {
			v = PseCommonConfig.get().ritualTotalityThreshold;
		} catch (Throwable ignored) {
			v = 0.999999;
		}
		return clamp01(v);
	}

	/**
	 * Convenience overload with no seed.
	 */
	private static Candidate scan(Kind kind, double centerTime, double halfWindowYears, double stepYears, double stopAt) {
		return scan(kind, centerTime, halfWindowYears, stepYears, null, stopAt);
	}

	/**
	 * Plain grid scan with no progress reporting or cancellation. It samples centreTime ±
	 * halfWindowYears every stepYears, keeps the strictly strongest non-null sample, and returns
	 * as soon as one reaches stopAt. Example: a half window of 2.0 and a step of 0.01 give
	 * ceil(4.0 / 0.01) = 400 steps, so 401 samples from centre − 2.0 to centre + 2.0.
	 */
	private static Candidate scan(
		Kind kind,
		double centerTime,
		double halfWindowYears,
		double stepYears,
		Candidate seed,
		double stopAt
	) {
		Candidate best = seed;
		int steps = (int) Math.ceil((halfWindowYears * 2.0) / stepYears);
		double start = centerTime - halfWindowYears;
		for (int i = 0; i <= steps; i++) {
			double t = start + (i * stepYears);
			Strength s = evaluate(kind, t);
			if (s == null) continue;
			// Strict > keeps the earliest of equal samples, and a seed is replaced only by
			// something stronger.
			if (best == null || s.value > best.strength) {
				best = new Candidate(t, s.value);
				if (best.strength >= stopAt) {
					return best;
				}
			}
		}
		return best;
	}

	private static Candidate scanWithProgress(
		Kind kind,
		double centerTime,
		double halfWindowYears,
		double stepYears,
		Candidate seed,
		double stopAt,
		String pass,
		@Nullable Consumer<SearchProgress> onProgress,
		@Nullable BooleanSupplier cancelled
	) {
		return scanWithProgressOffset(kind, centerTime, halfWindowYears, stepYears, 0.0, seed, stopAt, pass, onProgress, cancelled);
	}

	/**
	 * Grid scan with cancellation, progress and an offset measured in steps. Sample i sits at
	 * start + (i + phaseOffset01) × stepYears, and samples past the window end are dropped. On
	 * cancellation it returns the best so far, which may still be the seed or null.
	 */
	private static Candidate scanWithProgressOffset(
		Kind kind,
		double centerTime,
		double halfWindowYears,
		double stepYears,
		double phaseOffset01,
		Candidate seed,
		double stopAt,
		String pass,
		@Nullable Consumer<SearchProgress> onProgress,
		@Nullable BooleanSupplier cancelled
	) {
		Candidate best = seed;
		int steps = (int) Math.ceil((halfWindowYears * 2.0) / stepYears);
		double start = centerTime - halfWindowYears;
		double end = centerTime + halfWindowYears;
		// A non-finite offset is treated as 0.
		double phase = Double.isFinite(phaseOffset01) ? phaseOffset01 : 0.0;
		for (int i = 0; i <= steps; i++) {
			try {
				if (cancelled != null && cancelled.getAsBoolean()) {
					return best;
				}
			} catch (Throwable ignored) {
			}
			double t = start + ((i + phase) * stepYears);
			// With offset 0.5, the last index would land half a step past the end, so that pass
			// takes one sample fewer. The 1e-12 tolerance keeps the final on-grid sample of an
			// offset-0 pass despite rounding.
			if (t > end + 1.0e-12) {
				break;
			}
			// Progress is reported every 256 samples (i = 0, 256, ...). Exceptions from the
			// callback are swallowed, so a failing listener cannot stop the scan.
			if (onProgress != null && (i & 0xFF) == 0) {
				double bt = best == null ? Double.NaN : best.planetTime;
				double bs = best == null ? Double.NaN : best.strength;
				try {
					onProgress.accept(new SearchProgress(pass == null ? "scan" : pass, i, steps, t, bt, bs));
				} catch (Throwable ignored) {
				}
			}
			Strength s = evaluate(kind, t);
			if (s == null) continue;
			if (best == null || s.value > best.strength) {
				best = new Candidate(t, s.value);
				if (best.strength >= stopAt) {
					return best;
				}
			}
		}
		return best;
	}

	/**
	 * Public single-probe entry point; NaN means the probe produced no value.
	 */
	public static double evaluateStrength(Kind kind, double planetTime) {
		Strength s = evaluate(kind, planetTime);
		return s == null ? Double.NaN : s.value;
	}

	/**
	 * Scores one planet time. Off the render thread the work goes to
	 * evaluateOnRenderThreadBlocking. On the render thread it points the override at planetTime,
	 * clears and rebuilds the render list, locates the sun or moon render, possibly short-circuits
	 * through the solar new-moon fast reject, and otherwise runs calcOccultations and reads its
	 * fields. The override is restored in finally, and any failed step yields null.
	 */
	private static Strength evaluate(Kind kind, double planetTime) {
		// Telemetry is sampled once, so toggling it mid-call cannot split the counts.
		boolean telemetry = evalTelemetryEnabled;
		long t0 = telemetry ? System.nanoTime() : 0L;
		if (telemetry) {
			synchronized (EVAL_TELEMETRY_LOCK) {
				evalTelemetry.evalCalls += 1L;
			}
		}
		Strength out = null;

		try {
			// The delegated path returns before the try whose finally times the call and counts
			// null results, so only evalCalls is recorded for it. If the thread check or the
			// delegation throws, evaluation falls through and runs inline.
			if (!RenderSystem.isOnRenderThreadOrInit()) {
				out = evaluateOnRenderThreadBlocking(kind, planetTime);
				return out;
			}
		} catch (Throwable ignored) {
		}

		// Saved so the finally can restore a caller's lock with the same time and reason, or
		// disable an override that this call switched on.
		boolean wasEnabled = AstrocraftTimeOverrideState.isEnabled();
		double prevTime = wasEnabled ? AstrocraftTimeOverrideState.getPlanetTime() : Double.NaN;
		String prevReason = wasEnabled ? AstrocraftTimeOverrideState.getReason() : null;
		try {
			// An active override only has its time moved and keeps its reason.
			if (wasEnabled) {
				AstrocraftTimeOverrideState.setPlanetTime(planetTime);
			} else {
				AstrocraftTimeOverrideState.enable(planetTime, "pseclipse-eval");
			}

			tryInitAstrocraftDynamicStars();
			try {
				ArrayList<?> pre = getRendersList();
				if (pre != null && !pre.isEmpty()) pre.clear();
			} catch (Throwable ignored) {
			}

			MethodHandleCache handles = getCache();
			if (handles != null) {
				tryInitAstrocraftDynamicStars();
				handles.planetManagerRenderAll.invoke(null);
			} else {
				Class<?> planetManager = Class.forName(ASTROCRAFT_PLANET_MANAGER);
				tryInitAstrocraftDynamicStars();
				planetManager.getMethod("renderAll").invoke(null);
			}

			ArrayList<?> renders = getRendersList();
			if (renders == null || renders.isEmpty()) return null;

			// rc may be null here; the lookups below then fall back to uncached reflection.
			RenderEvalCache rc = getOrCreateRenderEvalCache(renders);
			Object target = null;
			int cachedIndex = -1;
			RenderEvalCache currentCache = renderEvalCache;
			if (currentCache != null) {
				cachedIndex = kind == Kind.SOLAR ? currentCache.lastSunIndex : currentCache.lastMoonIndex;
			}
			// Target lookup order: the cached index for this kind (verified by renderer name, then
			// by texture), then the first render named SUN or MOON, then the first with the mod's
			// texture, then the vanilla one. Each scan stores the found index for the next probe.
			if (cachedIndex >= 0 && cachedIndex < renders.size()) {
				Object r = renders.get(cachedIndex);
				String rendererName = tryGetDiskRendererNameString(r, rc);
				if (rendererName != null) {
					if (kind == Kind.SOLAR && rendererName.equals("SUN")) target = r;
					if (kind == Kind.LUNAR && rendererName.equals("MOON")) target = r;
				}
				if (target == null) {
					String tex = tryGetDiskTextureIdString(r);
					if (tex != null) {
						if (kind == Kind.SOLAR && (idEquals(tex, ASTROCRAFT_SUN_TEXTURE_ID) || idEquals(tex, VANILLA_SUN_TEXTURE_ID))) target = r;
						if (kind == Kind.LUNAR && (idEquals(tex, ASTROCRAFT_MOON_TEXTURE_ID) || idEquals(tex, VANILLA_MOON_PHASES_TEXTURE_ID))) target = r;
					}
				}
			}
			if (target == null) {
				for (int i = 0; i < renders.size(); i++) {
					Object r = renders.get(i);
					String rendererName = tryGetDiskRendererNameString(r, rc);
					if (rendererName == null) continue;
					if (kind == Kind.SOLAR && rendererName.equals("SUN")) {
						target = r;
						RenderEvalCache prev = renderEvalCache;
						if (prev != null) {
							renderEvalCache = new RenderEvalCache(
								prev.renderCalcOccultations,
								prev.renderOcculted,
								prev.renderInShadow,
								prev.renderGetPhase,
								prev.renderGetDisk,
								prev.diskModel,
								prev.modelTexture,
								prev.modelGetRenderer,
								i,
								prev.lastMoonIndex
							);
						}
						break;
					}
					if (kind == Kind.LUNAR && rendererName.equals("MOON")) {
						target = r;
						RenderEvalCache prev = renderEvalCache;
						if (prev != null) {
							renderEvalCache = new RenderEvalCache(
								prev.renderCalcOccultations,
								prev.renderOcculted,
								prev.renderInShadow,
								prev.renderGetPhase,
								prev.renderGetDisk,
								prev.diskModel,
								prev.modelTexture,
								prev.modelGetRenderer,
								prev.lastSunIndex,
								i
							);
						}
						break;
					}
				}
			}
			if (target == null) {
				String primary = kind == Kind.SOLAR ? ASTROCRAFT_SUN_TEXTURE_ID : ASTROCRAFT_MOON_TEXTURE_ID;
				String secondary = kind == Kind.SOLAR ? VANILLA_SUN_TEXTURE_ID : VANILLA_MOON_PHASES_TEXTURE_ID;
				int found = findFirstByTexture(renders, primary);
				if (found < 0) found = findFirstByTexture(renders, secondary);
				if (found >= 0) {
					target = renders.get(found);
					RenderEvalCache prev = renderEvalCache;
					if (prev != null) {
						if (kind == Kind.SOLAR) {
							renderEvalCache = new RenderEvalCache(
								prev.renderCalcOccultations,
								prev.renderOcculted,
								prev.renderInShadow,
								prev.renderGetPhase,
								prev.renderGetDisk,
								prev.diskModel,
								prev.modelTexture,
								prev.modelGetRenderer,
								found,
								prev.lastMoonIndex
							);
						} else {
							renderEvalCache = new RenderEvalCache(
								prev.renderCalcOccultations,
								prev.renderOcculted,
								prev.renderInShadow,
								prev.renderGetPhase,
								prev.renderGetDisk,
								prev.diskModel,
								prev.modelTexture,
								prev.modelGetRenderer,
								prev.lastSunIndex,
								found
							);
						}
					}
				}
			}

			if (target == null) return null;

			// Skip the occultation math when the moon phase is too far from the new-moon centre.
			if (kind == Kind.SOLAR && rc != null && isSolarNewMoonFastRejectEnabledEffective()) {
				try {
					Object moon = findMoonRender(renders, rc);
					if (moon != null) {
						Object phaseObj = rc.renderGetPhase.invoke(moon);
						if (phaseObj instanceof Number) {
							double phase = ((Number)phaseObj).doubleValue();
							if (Double.isFinite(phase)) {
								double separation = Math.abs(phase);
								separation = separation % 360.0;
								if (separation > 180.0) separation = 360.0 - separation;
								// With no centre known, distance is measured to whichever of 0 or
								// 180 is nearer. A separation of 100 gives min(100, 80) = 80,
								// which exceeds the default 30 and scores 0.0 without occultation
								// math. With centre 0, a separation of 20 gives 20, and the probe
								// continues.
								Integer center = getEffectiveSolarNewMoonCenterDegrees();
								double dist;
								if (center == null) {
									dist = Math.min(separation, Math.abs(180.0 - separation));
								} else {
									dist = center == 180 ? Math.abs(180.0 - separation) : separation;
								}
								double maxSep = getSolarNewMoonMaxSeparationDegreesEffective();
								// A non-finite or non-positive limit disables the reject. Any
								// exception in this block is swallowed, and the full calculation
								// runs instead.
								if (Double.isFinite(dist) && Double.isFinite(maxSep) && maxSep > 0.0 && dist > maxSep) {
									if (telemetry) {
										synchronized (EVAL_TELEMETRY_LOCK) {
											evalTelemetry.fastRejectSolarNewMoon += 1L;
										}
									}
									return new Strength(0.0);
								}
							}
						}
					}
				} catch (Throwable ignored) {
				}
			}

			if (telemetry) {
				synchronized (EVAL_TELEMETRY_LOCK) {
					evalTelemetry.occultationCalcs += 1L;
				}
			}
			// Without a cache, calcOccultations is looked up on the target's own class on every
			// call.
			if (rc != null) {
				rc.renderCalcOccultations.invoke(target);
			} else {
				target.getClass().getMethod("calcOccultations").invoke(target);
			}

			double occulted;
			double inShadow;
			if (rc != null) {
				occulted = rc.renderOcculted.getDouble(target);
				inShadow = rc.renderInShadow.getDouble(target);
			} else {
				occulted = readDoubleField(target, "occulted");
				inShadow = readDoubleField(target, "inShadow");
			}
			// A non-finite reading makes the whole probe null rather than 0.
			if (!Double.isFinite(occulted) || !Double.isFinite(inShadow)) return null;

			// Solar takes the larger of the two readings, so occulted 0.4 and inShadow 0.7 give
			// 0.7; lunar uses inShadow alone.
			double value = kind == Kind.SOLAR ? Math.max(occulted, inShadow) : inShadow;
			// Learns the new-moon centre once, only when it is neither learned nor overridden and
			// the probe scored at least 0.05. A separation of 175 gives 180; a separation of 12
			// gives 0.
			if (kind == Kind.SOLAR && solarNewMoonCenterDegrees == null && solarNewMoonCenterOverrideDegrees == null) {
				try {
					if (Double.isFinite(value) && value >= 0.05 && rc != null) {
						Object moon = findMoonRender(renders, rc);
						if (moon != null) {
							Object phaseObj = rc.renderGetPhase.invoke(moon);
							if (phaseObj instanceof Number) {
								double phase = ((Number)phaseObj).doubleValue();
								if (Double.isFinite(phase)) {
									double separation = Math.abs(phase) % 360.0;
									if (separation > 180.0) separation = 360.0 - separation;
									solarNewMoonCenterDegrees = separation >= 90.0 ? 180 : 0;
								}
							}
						}
					}
				} catch (Throwable ignored) {
				}
			}

			out = new Strength(value);
			return out;
		} catch (Throwable t) {
			LOGGER.debug("Evaluate failed at planetTime={}", planetTime, t);
			out = null;
			return null;
		} finally {
			if (telemetry) {
				long t1;
				try {
					t1 = System.nanoTime();
				} catch (Throwable ignored) {
					t1 = 0L;
				}
				// Elapsed time is added only when both clock reads are positive and in order.
				if (t1 > 0L && t0 > 0L && t1 >= t0) {
					synchronized (EVAL_TELEMETRY_LOCK) {
						evalTelemetry.nanosTotal += (t1 - t0);
					}
				}
				// out is assigned only on the final success path, so every other exit, including
				// the fast-reject 0.0, is counted here as a null result.
				if (out == null) {
					synchronized (EVAL_TELEMETRY_LOCK) {
						evalTelemetry.evalNullResults += 1L;
					}
				}
			}

			// Restores the caller's override exactly, or disables the one this call enabled, on
			// every path that entered the try.
			if (wasEnabled) {
				AstrocraftTimeOverrideState.enable(prevTime, prevReason);
			} else {
				AstrocraftTimeOverrideState.disable();
			}
		}
	}

	/**
	 * Queues one evaluation on the render thread and blocks up to 5 s for it. Only one request may
	 * be pending: a second caller gets null at once, counted as backpressure, instead of queuing.
	 * It also returns null if the thread is already interrupted, if queuing fails, on timeout, or
	 * on error.
	 */
	private static Strength evaluateOnRenderThreadBlocking(Kind kind, double planetTime) {
		if (Thread.currentThread().isInterrupted()) return null;
		java.util.concurrent.CompletableFuture<Strength> fut;
		synchronized (RENDER_EVAL_MUTEX) {
			java.util.concurrent.CompletableFuture<Strength> inFlight = renderEvalInFlight;
			if (inFlight != null && !inFlight.isDone()) {
				if (evalTelemetryEnabled) {
					synchronized (EVAL_TELEMETRY_LOCK) {
						evalTelemetry.renderThreadBackpressure += 1L;
					}
				}
				return null;
			}
			fut = new java.util.concurrent.CompletableFuture<>();
			renderEvalInFlight = fut;
			// Frees the in-flight slot once the future completes, but only if no newer request has
			// already replaced it. After a timeout the slot stays taken until the queued call
			// actually runs, so later callers keep getting null until then.
			fut.whenComplete((r, t) -> {
				synchronized (RENDER_EVAL_MUTEX) {
					if (renderEvalInFlight == fut) {
						renderEvalInFlight = null;
					}
				}
			});

			try {
				RenderSystem.recordRenderCall(() -> {
					try {
						fut.complete(evaluateOnRenderThread(kind, planetTime));
					} catch (Throwable t) {
						fut.complete(null);
					}
				});
			} catch (Throwable ignored) {
				// Queuing failed, so the slot is freed directly; this future is never completed.
				if (renderEvalInFlight == fut) {
					renderEvalInFlight = null;
				}
				return null;
			}
		}

		try {
			return fut.get(5L, java.util.concurrent.TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can see it; the next call then returns
			// null at the top.
			Thread.currentThread().interrupt();
			return null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Render-thread body for queued evaluations, following the same steps as evaluate's inline
	 * path. Its telemetry counts only fast rejects and occultation calculations. It learns the
	 * centre whenever none has been learned, whatever the override holds.
	 */
	private static Strength evaluateOnRenderThread(Kind kind, double planetTime) {
		boolean telemetry = evalTelemetryEnabled;
		boolean wasEnabled = AstrocraftTimeOverrideState.isEnabled();
		double prevTime = wasEnabled ? AstrocraftTimeOverrideState.getPlanetTime() : Double.NaN;
		String prevReason = wasEnabled ? AstrocraftTimeOverrideState.getReason() : null;
		try {
			if (wasEnabled) {
				AstrocraftTimeOverrideState.setPlanetTime(planetTime);
			} else {
				AstrocraftTimeOverrideState.enable(planetTime, "pseclipse-eval");
			}

			// Emptied first; any failure to read or clear the list is ignored, and the rebuild
			// still runs.
			try {
				ArrayList<?> pre = getRendersList();
				if (pre != null && !pre.isEmpty()) pre.clear();
			} catch (Throwable ignored) {
			}

			MethodHandleCache handles = getCache();
			if (handles != null) {
				tryInitAstrocraftDynamicStars();
				handles.planetManagerRenderAll.invoke(null);
			} else {
				Class<?> planetManager = Class.forName(ASTROCRAFT_PLANET_MANAGER);
				tryInitAstrocraftDynamicStars();
				planetManager.getMethod("renderAll").invoke(null);
			}

			ArrayList<?> renders = getRendersList();
			if (renders == null || renders.isEmpty()) return null;

			RenderEvalCache rc = getOrCreateRenderEvalCache(renders);
			Object target = null;
			int cachedIndex = -1;
			RenderEvalCache currentCache = renderEvalCache;
			if (currentCache != null) {
				cachedIndex = kind == Kind.SOLAR ? currentCache.lastSunIndex : currentCache.lastMoonIndex;
			}
			// The cached index is re-verified on each probe because the rebuild above may have
			// changed the list.
			if (cachedIndex >= 0 && cachedIndex < renders.size()) {
				Object r = renders.get(cachedIndex);
				String rendererName = tryGetDiskRendererNameString(r, rc);
				if (rendererName != null) {
					if (kind == Kind.SOLAR && rendererName.equals("SUN")) target = r;
					if (kind == Kind.LUNAR && rendererName.equals("MOON")) target = r;
				}
				if (target == null) {
					String tex = tryGetDiskTextureIdString(r);
					if (tex != null) {
						if (kind == Kind.SOLAR && (idEquals(tex, ASTROCRAFT_SUN_TEXTURE_ID) || idEquals(tex, VANILLA_SUN_TEXTURE_ID))) target = r;
						if (kind == Kind.LUNAR && (idEquals(tex, ASTROCRAFT_MOON_TEXTURE_ID) || idEquals(tex, VANILLA_MOON_PHASES_TEXTURE_ID))) target = r;
					}
				}
			}
			if (target == null) {
				for (int i = 0; i < renders.size(); i++) {
					Object r = renders.get(i);
					String rendererName = tryGetDiskRendererNameString(r, rc);
					if (rendererName == null) continue;
					if (kind == Kind.SOLAR && rendererName.equals("SUN")) {
						target = r;
						RenderEvalCache prev = renderEvalCache;
						if (prev != null) {
							renderEvalCache = new RenderEvalCache(
								prev.renderCalcOccultations,
								prev.renderOcculted,
								prev.renderInShadow,
								prev.renderGetPhase,
								prev.renderGetDisk,
								prev.diskModel,
								prev.modelTexture,
								prev.modelGetRenderer,
								i,
								prev.lastMoonIndex
							);
						}
						break;
					}
					if (kind == Kind.LUNAR && rendererName.equals("MOON")) {
						target = r;
						RenderEvalCache prev = renderEvalCache;
						if (prev != null) {
							renderEvalCache = new RenderEvalCache(
								prev.renderCalcOccultations,
								prev.renderOcculted,
								prev.renderInShadow,
								prev.renderGetPhase,
								prev.renderGetDisk,
								prev.diskModel,
								prev.modelTexture,
								prev.modelGetRenderer,
								prev.lastSunIndex,
								i
							);
						}
						break;
					}
				}
			}
			if (target == null) {
				String primary = kind == Kind.SOLAR ? ASTROCRAFT_SUN_TEXTURE_ID : ASTROCRAFT_MOON_TEXTURE_ID;
				String secondary = kind == Kind.SOLAR ? VANILLA_SUN_TEXTURE_ID : VANILLA_MOON_PHASES_TEXTURE_ID;
				int found = findFirstByTexture(renders, primary);
				if (found < 0) found = findFirstByTexture(renders, secondary);
				if (found >= 0) {
					target = renders.get(found);
					RenderEvalCache prev = renderEvalCache;
					if (prev != null) {
						if (kind == Kind.SOLAR) {
							renderEvalCache = new RenderEvalCache(
								prev.renderCalcOccultations,
								prev.renderOcculted,
								prev.renderInShadow,
								prev.renderGetPhase,
								prev.renderGetDisk,
								prev.diskModel,
								prev.modelTexture,
								prev.modelGetRenderer,
								found,
								prev.lastMoonIndex
							);
						} else {
							renderEvalCache = new RenderEvalCache(
								prev.renderCalcOccultations,
								prev.renderOcculted,
								prev.renderInShadow,
								prev.renderGetPhase,
								prev.renderGetDisk,
								prev.diskModel,
								prev.modelTexture,
								prev.modelGetRenderer,
								prev.lastSunIndex,
								found
							);
						}
					}
				}
			}
			if (target == null) return null;

			// Scores 0.0 without occultation math when the moon phase lies beyond the limit from
			// the new-moon centre; a null centre accepts whichever of 0 or 180 is nearer.
			if (kind == Kind.SOLAR && rc != null && isSolarNewMoonFastRejectEnabledEffective()) {
				try {
					Object moon = findMoonRender(renders, rc);
					if (moon != null) {
						Object phaseObj = rc.renderGetPhase.invoke(moon);
						if (phaseObj instanceof Number) {
							double phase = ((Number)phaseObj).doubleValue();
							if (Double.isFinite(phase)) {
								double separation = Math.abs(phase);
								separation = separation % 360.0;
								if (separation > 180.0) separation = 360.0 - separation;
								Integer center = getEffectiveSolarNewMoonCenterDegrees();
								double dist;
								if (center == null) {
									dist = Math.min(separation, Math.abs(180.0 - separation));
								} else {
									dist = center == 180 ? Math.abs(180.0 - separation) : separation;
								}
								double maxSep = getSolarNewMoonMaxSeparationDegreesEffective();
								if (Double.isFinite(dist) && Double.isFinite(maxSep) && maxSep > 0.0 && dist > maxSep) {
									if (telemetry) {
										synchronized (EVAL_TELEMETRY_LOCK) {
											evalTelemetry.fastRejectSolarNewMoon += 1L;
										}
									}
									return new Strength(0.0);
								}
							}
						}
					}
				} catch (Throwable ignored) {
				}
			}

			if (telemetry) {
				synchronized (EVAL_TELEMETRY_LOCK) {
					evalTelemetry.occultationCalcs += 1L;
				}
			}
			if (rc != null) {
				rc.renderCalcOccultations.invoke(target);
			} else {
				target.getClass().getMethod("calcOccultations").invoke(target);
			}

			double occulted;
			double inShadow;
			if (rc != null) {
				occulted = rc.renderOcculted.getDouble(target);
				inShadow = rc.renderInShadow.getDouble(target);
			} else {
				occulted = readDoubleField(target, "occulted");
				inShadow = readDoubleField(target, "inShadow");
			}
			if (!Double.isFinite(occulted) || !Double.isFinite(inShadow)) return null;

			// Example: occulted 1.0 and inShadow 0.2 give 1.0 for solar and 0.2 for lunar.
			double value = kind == Kind.SOLAR ? Math.max(occulted, inShadow) : inShadow;
			// Learns the centre from the first solar score of at least 0.05; a separation of 90 or
			// more maps to 180, anything less to 0.
			if (kind == Kind.SOLAR && solarNewMoonCenterDegrees == null) {
				try {
					if (Double.isFinite(value) && value >= 0.05 && rc != null) {
						Object moon = findMoonRender(renders, rc);
						if (moon != null) {
							Object phaseObj = rc.renderGetPhase.invoke(moon);
							if (phaseObj instanceof Number) {
								double phase = ((Number)phaseObj).doubleValue();
								if (Double.isFinite(phase)) {
									double separation = Math.abs(phase) % 360.0;
									if (separation > 180.0) separation = 360.0 - separation;
									solarNewMoonCenterDegrees = separation >= 90.0 ? 180 : 0;
								}
							}
						}
					}
				} catch (Throwable ignored) {
				}
			}
			return new Strength(value);
		} catch (Throwable t) {
			LOGGER.debug("Evaluate failed at planetTime={}", planetTime, t);
			return null;
		} finally {
			// This runs before the value is handed to the future, so the override is already
			// restored when the waiting caller sees the result.
			if (wasEnabled) {
				AstrocraftTimeOverrideState.enable(prevTime, prevReason);
			} else {
				AstrocraftTimeOverrideState.disable();
			}
		}
	}

	/**
	 * Returns the mod's static renders list object itself, or null when the field is missing,
	 * holds something other than an ArrayList, or reflection fails. Callers that clear it change
	 * the mod's own list.
	 */
	private static ArrayList<?> getRendersList() {
		try {
			MethodHandleCache handles = getCache();
			Object value;
			if (handles != null) {
				value = handles.planetRendererRendersField.get(null);
			} else {
				Class<?> planetRenderer = Class.forName(ASTROCRAFT_PLANET_RENDERER);
				java.lang.reflect.Field rendersField = planetRenderer.getDeclaredField("renders");
				rendersField.setAccessible(true);
				value = rendersField.get(null);
			}
			if (!(value instanceof ArrayList<?> list)) return null;
			return list;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Uncached read of a field declared on the instance's own class; any failure yields NaN, which
	 * evaluate treats as no result.
	 */
	private static double readDoubleField(Object instance, String fieldName) {
		try {
			java.lang.reflect.Field field = instance.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.getDouble(instance);
		} catch (Throwable ignored) {
			return Double.NaN;
		}
	}

	/**
	 * Follows render → getDisk() → model → texture using fresh reflection on every call and
	 * returns the texture's string form. It returns null if any link is missing or throws.
	 */
	private static String tryGetDiskTextureIdString(Object render) {
		try {
			Object disk = render.getClass().getMethod("getDisk").invoke(render);
			if (disk == null) return null;
			java.lang.reflect.Field modelField = disk.getClass().getDeclaredField("model");
			modelField.setAccessible(true);
			Object model = modelField.get(disk);
			if (model == null) return null;
			java.lang.reflect.Field textureField = model.getClass().getDeclaredField("texture");
			textureField.setAccessible(true);
			Object textureIdentifier = textureField.get(model);
			if (textureIdentifier == null) return null;
			return String.valueOf(textureIdentifier);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Follows render → disk → model → getRenderer() and returns the renderer's string form, which
	 * callers compare with SUN and MOON. It uses cached members when rc is given and looks each
	 * one up otherwise; a model without getRenderer gives null.
	 */
	private static String tryGetDiskRendererNameString(Object render, RenderEvalCache rc) {
		try {
			Object disk;
			if (rc != null) {
				disk = rc.renderGetDisk.invoke(render);
			} else {
				disk = render.getClass().getMethod("getDisk").invoke(render);
			}
			if (disk == null) return null;
			Object model;
			if (rc != null) {
				model = rc.diskModel.get(disk);
			} else {
				java.lang.reflect.Field modelField = disk.getClass().getDeclaredField("model");
				modelField.setAccessible(true);
				model = modelField.get(disk);
			}
			if (model == null) return null;
			java.lang.reflect.Method getRenderer = rc != null ? rc.modelGetRenderer : null;
			if (getRenderer == null) {
				try {
					getRenderer = model.getClass().getMethod("getRenderer");
				} catch (Throwable ignored) {
					return null;
				}
			}
			Object renderer = getRenderer.invoke(model);
			return renderer != null ? String.valueOf(renderer) : null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Returns the index of the first render whose texture matches, or -1. Each entry costs one
	 * reflective chain, so the cost grows with the list size.
	 */
	private static int findFirstByTexture(ArrayList<?> renders, String textureId) {
		if (renders == null || renders.isEmpty() || textureId == null) return -1;
		for (int i = 0; i < renders.size(); i++) {
			Object r = renders.get(i);
			String tex = tryGetDiskTextureIdString(r);
			if (tex != null && idEquals(tex, textureId)) return i;
		}
		return -1;
	}

	/**
	 * Turns backslashes into slashes before an exact, case-sensitive comparison, so an id written
	 * with backslashes still matches.
	 */
	private static boolean idEquals(String id, String expectedId) {
		if (id == null) return false;
		return id.replace('\\', '/').equals(expectedId);
	}

	/**
	 * Reads the mod's current planet time; returns NaN when the value is missing, is not a Number,
	 * or reflection fails.
	 */
	private static double getPlanetTimeUnchecked() {
		try {
			MethodHandleCache handles = getCache();
			Object value;
			if (handles != null) {
				value = handles.planetManagerGetPlanetTime.invoke(null);
			} else {
				Class<?> planetManager = Class.forName(ASTROCRAFT_PLANET_MANAGER);
				value = planetManager.getMethod("getPlanetTime").invoke(null);
			}
			if (!(value instanceof Number)) return Double.NaN;
			return ((Number) value).doubleValue();
		} catch (Throwable ignored) {
			return Double.NaN;
		}
	}

	/**
	 * Invokes the star renderer's initDynamicStars if it exists. The lookup happens once under the
	 * class lock, double-checked on the volatile flag. A missing method is remembered as null and
	 * skipped, and errors from invoking it are swallowed.
	 */
	private static void tryInitAstrocraftDynamicStars() {
		try {
			java.lang.reflect.Method method = starRendererInitDynamicStars;
			if (!starRendererInitDynamicStarsResolved) {
				synchronized (AstrocraftEclipseFinder.class) {
					if (!starRendererInitDynamicStarsResolved) {
						try {
							Class<?> starRenderer = Class.forName(ASTROCRAFT_STAR_RENDERER);
							method = starRenderer.getMethod("initDynamicStars");
						} catch (Throwable ignored) {
							method = null;
						}
						starRendererInitDynamicStars = method;
						starRendererInitDynamicStarsResolved = true;
					} else {
						method = starRendererInitDynamicStars;
					}
				}
			}
			if (method != null) {
				method.invoke(null);
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * NaN passes through unchanged, since both comparisons are false for it.
	 */
	private static double clamp01(double value) {
		if (value < 0.0) return 0.0;
		if (value > 1.0) return 1.0;
		return value;
	}

}
