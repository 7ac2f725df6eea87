package com.ixvitor.plaguedsuneclipse.client;

import com.ixvitor.plaguedsuneclipse.config.PseCommonConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class AstrocraftEclipseFinder {
	@Environment(EnvType.CLIENT)
	private record MethodHandleCache(
			Class<?> planetManagerClass,
			java.lang.reflect.Method planetManagerRenderAll,
			java.lang.reflect.Method planetManagerGetPlanetTime,
			Class<?> planetRendererClass,
			java.lang.reflect.Field planetRendererRendersField
	) {
	}

	@Environment(EnvType.CLIENT)
	private record RenderEvalCache(
			java.lang.reflect.Method renderCalcOccultations,
			java.lang.reflect.Field renderOcculted,
			java.lang.reflect.Field renderInShadow,
			java.lang.reflect.Method renderGetDisk,
			java.lang.reflect.Field diskModel,
			java.lang.reflect.Field modelTexture,
			java.lang.reflect.Method modelGetRenderer,
			int lastSunIndex,
			int lastMoonIndex
	) {
	}
	private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/AstrocraftEclipseFinder");

	private static final String ASTROCRAFT_PLANET_MANAGER = "mod.lwhrvw.astrocraft.planets.PlanetManager";
	private static final String ASTROCRAFT_PLANET_RENDERER = "mod.lwhrvw.astrocraft.planets.PlanetRenderer";

	// Sun/moon renders are detected by the texture ID used by the render's disk.
	private static final String ASTROCRAFT_SUN_TEXTURE_ID = "astrocraft:textures/planets/sun.png";
	private static final String VANILLA_SUN_TEXTURE_ID = "minecraft:textures/environment/sun.png";
	private static final String ASTROCRAFT_MOON_TEXTURE_ID = "astrocraft:textures/planets/moon.png";
	private static final String VANILLA_MOON_PHASES_TEXTURE_ID = "minecraft:textures/environment/moon_phases.png";

	@Environment(EnvType.CLIENT)
	public enum Kind {
		SOLAR,
		LUNAR
	}

	@Environment(EnvType.CLIENT)
	public record Result(boolean ok, String message, double lockedTime, double strength) {
		static Result ok(double t, double s) {
			return new Result(true, "ok", t, s);
		}

		static Result fail(String msg) {
			return new Result(false, msg, Double.NaN, 0.0);
		}
	}

	private AstrocraftEclipseFinder() {
	}

	private static volatile boolean reflectionCached;
	private static volatile MethodHandleCache cache;
	private static volatile RenderEvalCache renderEvalCache;

	private static RenderEvalCache getOrCreateRenderEvalCache(ArrayList<?> all) {
		RenderEvalCache c = renderEvalCache;
		if (c != null) return c;
		if (all == null || all.isEmpty()) return null;
		Object sample = all.get(0);
		if (sample == null) return null;
		try {
			Class<?> rendersClass = sample.getClass();
			var calcOccultations = rendersClass.getMethod("calcOccultations");
			var getDisk = rendersClass.getMethod("getDisk");
			var occulted = rendersClass.getDeclaredField("occulted");
			occulted.setAccessible(true);
			var inShadow = rendersClass.getDeclaredField("inShadow");
			inShadow.setAccessible(true);

			Object sampleDisk = getDisk.invoke(sample);
			if (sampleDisk == null) return null;
			var diskClass = sampleDisk.getClass();
			var diskModel = diskClass.getDeclaredField("model");
			diskModel.setAccessible(true);
			Object sampleModel = diskModel.get(sampleDisk);
			if (sampleModel == null) return null;
			var modelClass = sampleModel.getClass();
			var modelTexture = modelClass.getDeclaredField("texture");
			modelTexture.setAccessible(true);
			java.lang.reflect.Method modelGetRenderer = null;
			try {
				modelGetRenderer = modelClass.getMethod("getRenderer");
			} catch (Throwable ignored) {
			}
			RenderEvalCache created = new RenderEvalCache(
					calcOccultations,
					occulted,
					inShadow,
					getDisk,
					diskModel,
					modelTexture,
					modelGetRenderer,
					-1,
					-1
			);
			renderEvalCache = created;
			return created;
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static MethodHandleCache getCache() {
		MethodHandleCache existing = cache;
		if (reflectionCached && existing != null) {
			return existing;
		}
		synchronized (AstrocraftEclipseFinder.class) {
			existing = cache;
			if (reflectionCached && existing != null) {
				return existing;
			}
			try {
				Class<?> planetManagerClass = Class.forName(ASTROCRAFT_PLANET_MANAGER);
				java.lang.reflect.Method renderAll = planetManagerClass.getMethod("renderAll");
				java.lang.reflect.Method getPlanetTime = planetManagerClass.getMethod("getPlanetTime");

				Class<?> plantetRendererClass = Class.forName(ASTROCRAFT_PLANET_RENDERER);
				var rendersField = plantetRendererClass.getDeclaredField("renders");
				rendersField.setAccessible(true);

				MethodHandleCache created = new MethodHandleCache(
						planetManagerClass,
						renderAll,
						getPlanetTime,
						plantetRendererClass,
						rendersField
				);
				cache = created;
				return created;
			} catch (Throwable ignored) {
				cache = null;
				return null;
			} finally {
				reflectionCached = true;
			}
		}
	}

	public static boolean isAvailable() {
		return FabricLoader.getInstance().isModLoaded("astrocraft");
	}

	public static Result getCurrentPlanetTime() {
		if (!isAvailable()) {
			return Result.fail("Astrocraft not loaded");
		}
		double t = getPlanetTimeUnchecked();
		if (!Double.isFinite(t)) {
			return Result.fail("Could not read Astrocraft planet time");
		}
		return Result.ok(t, 0.0);
	}

	public static void forceRebuild() {
		if (!isAvailable()) {
			return;
		}
		try {
			MethodHandleCache handles = getCache();
			if (handles != null) {
				handles.planetManagerRenderAll.invoke(null);
				return;
			}
			Class<?> planetManagerClass = Class.forName(ASTROCRAFT_PLANET_MANAGER);
			planetManagerClass.getMethod("renderAll").invoke(null);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Searches around the current planetTime for an eclipse meeting the threshold, then locks planetTime to that found value.
	 */
	public static Result findAndLock(Kind kind, double minStrength, String reason) {
		if (!isAvailable()) {
			return Result.fail("Astrocraft not loaded");
		}

		Result cur = getCurrentPlanetTime();
		if (!cur.ok) {
			return cur;
		}

		double center = cur.lockedTime;
		double threshold = minStrength < 0 ? getRitualTotalityThreshold() : clamp01(minStrength);

		// Coarse pass: stop at the first point that meets the requested threshold.
		Candidate best = scan(kind, center, 2.0, 0.01, threshold);
		if (best == null) {
			return Result.fail("No render candidates found (sun/moon render not detected)");
		}

		// Fine pass around best with early-stop as well
		best = scan(kind, best.planetTime, 0.10, 0.001, best, threshold);

		// Finer pass again with early-stop
		best = scan(kind, best.planetTime, 0.01, 0.0001, best, threshold);

		if (best.strength < threshold) {
			return Result.fail("Best found strength=" + best.strength + " < requested min=" + threshold + " (try a larger search window)");
		}

		AstrocraftTimeOverrideState.enable(best.planetTime, reason);
		forceRebuild();
		LOGGER.info("Locked Astrocraft planetTime={} for {} eclipse (strength={})", best.planetTime, kind, best.strength);
		return Result.ok(best.planetTime, best.strength);
	}

	private static double getRitualTotalityThreshold() {
		double v;
		try {
			v = PseCommonConfig.get().ritualTotalityThreshold;
		} catch (Throwable ignored) {
			v = 1.0 - 1.0e-6;
		}
		return clamp01(v);
	}

	private static Candidate scan(Kind kind, double center, double radiusYears, double stepYears, double stopAt) {
		return scan(kind, center, radiusYears, stepYears, null, stopAt);
	}

	private static Candidate scan(Kind kind, double center, double radiusYears, double stepYears, Candidate best, double stopAt) {
		int steps = (int) Math.ceil((radiusYears * 2.0) / stepYears);
		double start = center - radiusYears;

		for (int i = 0; i <= steps; i++) {
			double t = start + (i * stepYears);
			Strength s = evaluate(kind, t);
			if (s == null) {
				continue;
			}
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
	 * Evaluates the observed eclipse strength at a specific planetTime without locking the override.
	 *
	 * Returns NaN when it cannot determine a strength (e.g., sun/moon not rendered).
	 */
	public static double evaluateStrength(Kind kind, double planetTime) {
		Strength s = evaluate(kind, planetTime);
		return s == null ? Double.NaN : s.value;
	}

	private static Strength evaluate(Kind kind, double planetTime) {
		boolean hadPrevEnabled = AstrocraftTimeOverrideState.isEnabled();
		double prevPlanetTime = hadPrevEnabled ? AstrocraftTimeOverrideState.getPlanetTime() : Double.NaN;
		String prevReason = hadPrevEnabled ? AstrocraftTimeOverrideState.getReason() : null;

		try {
			// Temporarily lock to the candidate time (and restore the prior lock state afterwards).
			if (hadPrevEnabled) {
				AstrocraftTimeOverrideState.setPlanetTime(planetTime);
			} else {
				AstrocraftTimeOverrideState.enable(planetTime, "pseclipse-eval");
			}

			MethodHandleCache handles = getCache();
			if (handles != null) {
				handles.planetManagerRenderAll.invoke(null);
			} else {
				Class<?> planetManagerClass = Class.forName(ASTROCRAFT_PLANET_MANAGER);
				planetManagerClass.getMethod("renderAll").invoke(null);
			}

			ArrayList<?> all = getRendersList();
			if (all == null || all.isEmpty()) {
				return null;
			}

			RenderEvalCache rc = getOrCreateRenderEvalCache(all);

			// Fast path: reuse last known render indices for sun/moon.
			Object target = null;
			int cachedIdx = -1;
			RenderEvalCache rc2 = renderEvalCache;
			if (rc2 != null) {
				cachedIdx = (kind == Kind.SOLAR) ? rc2.lastSunIndex : rc2.lastMoonIndex;
			}
			if (cachedIdx >= 0 && cachedIdx < all.size()) {
				Object cachedRender = all.get(cachedIdx);
				String enumName = tryGetDiskRendererNameString(cachedRender, rc);
				if (enumName != null) {
					if (kind == Kind.SOLAR && enumName.equals("SUN")) target = cachedRender;
					if (kind == Kind.LUNAR && enumName.equals("MOON")) target = cachedRender;
				}
				if (target == null) {
					String cachedTexId = tryGetDiskTextureIdString(cachedRender);
					if (cachedTexId != null) {
						if (kind == Kind.SOLAR && (idEquals(cachedTexId, ASTROCRAFT_SUN_TEXTURE_ID) || idEquals(cachedTexId, VANILLA_SUN_TEXTURE_ID))) {
							target = cachedRender;
						}
						if (kind == Kind.LUNAR && (idEquals(cachedTexId, ASTROCRAFT_MOON_TEXTURE_ID) || idEquals(cachedTexId, VANILLA_MOON_PHASES_TEXTURE_ID))) {
							target = cachedRender;
						}
					}
				}
			}

			// If not cached yet, find the body once by renderer enum name.
			if (target == null) {
				for (int i = 0; i < all.size(); i++) {
					Object r = all.get(i);
					String enumName = tryGetDiskRendererNameString(r, rc);
					if (enumName == null) {
						continue;
					}
					if (kind == Kind.SOLAR && enumName.equals("SUN")) {
						target = r;
						RenderEvalCache prev = renderEvalCache;
						if (prev != null) renderEvalCache = new RenderEvalCache(prev.renderCalcOccultations, prev.renderOcculted, prev.renderInShadow, prev.renderGetDisk, prev.diskModel, prev.modelTexture, prev.modelGetRenderer, i, prev.lastMoonIndex);
						break;
					}
					if (kind == Kind.LUNAR && enumName.equals("MOON")) {
						target = r;
						RenderEvalCache prev = renderEvalCache;
						if (prev != null) renderEvalCache = new RenderEvalCache(prev.renderCalcOccultations, prev.renderOcculted, prev.renderInShadow, prev.renderGetDisk, prev.diskModel, prev.modelTexture, prev.modelGetRenderer, prev.lastSunIndex, i);
						break;
					}
				}
			}

			if (target == null) {
				// Fallback: find by disk.model.texture ID and cache the index.
				String wantedExact = (kind == Kind.SOLAR) ? ASTROCRAFT_SUN_TEXTURE_ID : ASTROCRAFT_MOON_TEXTURE_ID;
				String wantedVanilla = (kind == Kind.SOLAR) ? VANILLA_SUN_TEXTURE_ID : VANILLA_MOON_PHASES_TEXTURE_ID;
				int idx = findFirstByTexture(all, wantedExact);
				if (idx < 0) {
					idx = findFirstByTexture(all, wantedVanilla);
				}
				if (idx >= 0) {
					target = all.get(idx);
					RenderEvalCache prev = renderEvalCache;
					if (prev != null) {
						if (kind == Kind.SOLAR) renderEvalCache = new RenderEvalCache(prev.renderCalcOccultations, prev.renderOcculted, prev.renderInShadow, prev.renderGetDisk, prev.diskModel, prev.modelTexture, prev.modelGetRenderer, idx, prev.lastMoonIndex);
						else renderEvalCache = new RenderEvalCache(prev.renderCalcOccultations, prev.renderOcculted, prev.renderInShadow, prev.renderGetDisk, prev.diskModel, prev.modelTexture, prev.modelGetRenderer, prev.lastSunIndex, idx);
					}
				}
			}

			if (target == null) {
				return null;
			}

			if (rc != null) {
				rc.renderCalcOccultations.invoke(target);
			} else {
				target.getClass().getMethod("calcOccultations").invoke(target);
			}
			double occulted = rc != null ? rc.renderOcculted.getDouble(target) : readDoubleField(target, "occulted");
			double inShadow = rc != null ? rc.renderInShadow.getDouble(target) : readDoubleField(target, "inShadow");
			if (!Double.isFinite(occulted) || !Double.isFinite(inShadow)) {
				return null;
			}

			double strength01 = kind == Kind.SOLAR ? Math.max(occulted, inShadow) : inShadow;
			return new Strength(strength01);
		} catch (Throwable t) {
			LOGGER.debug("Evaluate failed at planetTime={}", planetTime, t);
			return null;
		} finally {
			if (hadPrevEnabled) {
				AstrocraftTimeOverrideState.enable(prevPlanetTime, prevReason);
			} else {
				AstrocraftTimeOverrideState.disable();
			}
		}
	}

	private static ArrayList<?> getRendersList() {
		try {
			MethodHandleCache handles = getCache();
			Object renders = null;
			if (handles != null) {
				renders = handles.planetRendererRendersField.get(null);
			} else {
				Class<?> plantetRendererClass = Class.forName(ASTROCRAFT_PLANET_RENDERER);
				var rendersField = plantetRendererClass.getDeclaredField("renders");
				rendersField.setAccessible(true);
				renders = rendersField.get(null);
			}
			if (!(renders instanceof ArrayList<?> arrayList)) {
				return null;
			}
			return arrayList;
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static double readDoubleField(Object instance, String fieldName) {
		try {
			var f = instance.getClass().getDeclaredField(fieldName);
			f.setAccessible(true);
			return f.getDouble(instance);
		} catch (Throwable ignored) {
			return Double.NaN;
		}
	}

	private static String tryGetDiskTextureIdString(Object renderer) {
		// Astrocraft render -> getDisk() -> model.texture
		try {
			Object disk = renderer.getClass().getMethod("getDisk").invoke(renderer);
			if (disk == null) return null;
			var modelField = disk.getClass().getDeclaredField("model");
			modelField.setAccessible(true);
			Object model = modelField.get(disk);
			if (model == null) return null;
			var textureField = model.getClass().getDeclaredField("texture");
			textureField.setAccessible(true);
			Object texture = textureField.get(model);
			if (texture == null) return null;
			return String.valueOf(texture);
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static String tryGetDiskRendererNameString(Object renderer, RenderEvalCache rc) {
		// Astrocraft render -> getDisk() -> model.getRenderer().toString()
		try {
			Object disk = rc != null ? rc.renderGetDisk.invoke(renderer) : renderer.getClass().getMethod("getDisk").invoke(renderer);
			if (disk == null) return null;
			Object model;
			if (rc != null) {
				model = rc.diskModel.get(disk);
			} else {
				var modelField = disk.getClass().getDeclaredField("model");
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
			Object rendererEnum = getRenderer.invoke(model);
			return rendererEnum == null ? null : String.valueOf(rendererEnum);
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static int findFirstByTexture(ArrayList<?> all, String textureId) {
		if (all == null || all.isEmpty() || textureId == null) {
			return -1;
		}

		for (int i = 0; i < all.size(); i++) {
			Object r = all.get(i);
			String tex = tryGetDiskTextureIdString(r);
			if (tex == null) continue;
			if (idEquals(tex, textureId)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean idEquals(String actualResourceId, String expectedNamespacedId) {
		if (actualResourceId == null) return false;
		String normalized = actualResourceId.replace('\\', '/');
		return normalized.equals(expectedNamespacedId);
	}

	private static double getPlanetTimeUnchecked() {
		try {
			MethodHandleCache handles = getCache();
			Object v;
			if (handles != null) {
				v = handles.planetManagerGetPlanetTime.invoke(null);
			} else {
				Class<?> planetManagerClass = Class.forName(ASTROCRAFT_PLANET_MANAGER);
				v = planetManagerClass.getMethod("getPlanetTime").invoke(null);
			}
			if (!(v instanceof Number n)) {
				return Double.NaN;
			}
			return n.doubleValue();
		} catch (Throwable ignored) {
			return Double.NaN;
		}
	}

	private static double clamp01(double v) {
		if (v < 0.0) return 0.0;
		if (v > 1.0) return 1.0;
		return v;
	}

	@Environment(EnvType.CLIENT)
	private record Candidate(double planetTime, double strength) {
	}

	@Environment(EnvType.CLIENT)
	private record Strength(double value) {
	}
}
