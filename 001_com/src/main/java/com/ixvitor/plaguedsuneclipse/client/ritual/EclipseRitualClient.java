package com.ixvitor.plaguedsuneclipse.client.ritual;

import com.ixvitor.plaguedsuneclipse.client.AstrocraftConfigCompat;
import com.ixvitor.plaguedsuneclipse.client.AstrocraftDiameterScaleSync;
import com.ixvitor.plaguedsuneclipse.client.AstrocraftEclipseFinder;
import com.ixvitor.plaguedsuneclipse.client.AstrocraftEclipseLockTask;
import com.ixvitor.plaguedsuneclipse.client.SolarApocalypseCompat;
import com.ixvitor.plaguedsuneclipse.client.config.PseClientConfig;
import com.ixvitor.plaguedsuneclipse.mixin.client.AccessorPostEffectProcessor;
import com.ixvitor.plaguedsuneclipse.mixin.client.InvokerGameRenderer;
import com.ixvitor.plaguedsuneclipse.util.PseDebugText;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_279;
import net.minecraft.class_280;
import net.minecraft.class_283;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.client.render.PseRitualRenderLayers;

/**
 * Client-side state and visuals of the eclipse ritual.
 */
@Environment(EnvType.CLIENT)
public final class EclipseRitualClient {
	private static final float DEFILISH_MAX_RADIUS_BLOCKS = 100.0f;
	private static final int SPHERE_STACKS = 28;
	private static final int SPHERE_SLICES = 56;
	private static final float DARKNESS_OUTER_RADIUS_EPSILON = 0.15f;
	
	private static final net.minecraft.class_2960 RITUAL_DARKNESS_TEXTURE =
			new net.minecraft.class_2960("plaguedsuneclipse", "textures/environment/darkness.png");
	private static final net.minecraft.class_2960 RITUAL_FOLLY_TEXTURE =
			new net.minecraft.class_2960("plaguedsuneclipse", "textures/environment/folly.png");

	private static final net.minecraft.class_2960 RITUAL_POST_EFFECT =
			new net.minecraft.class_2960("plaguedsuneclipse", "shaders/post/eclipse_ritual.json");

	private static final String POST_UNIFORM_PROGRESS = "Progress";
	private static final String POST_UNIFORM_CENTER = "Center";
	private static final String POST_UNIFORM_INTENSITY = "Intensity";

	private static boolean active;
	private static int ticks;
	private static int durationTicks;
	private static int domeHoldTicks;
	private static int lockDelayTicks;
	private static byte kind;
	private static double minStrength;
	private static class_243 origin = class_243.field_1353;
	private static boolean lockTriggered;

	private static boolean postEffectLoadAttempted;

	// Ritual start "sticky" tweaks and delayed diameter apply
	private static boolean permanentTweaksCommitted;
	private static int pendingDiameterScaleApplyTicks;
	private static boolean pendingDiameterScaleApply;

	private static final int DIAMETER_SCALE_FALLBACK_BASELINE = 1;

	private EclipseRitualClient() {
	}

	public static void start(class_310 client, class_243 origin, int durationTicks, int lockDelayTicks, byte kind, double minStrength) {
		active = true;
		ticks = 0;
		EclipseRitualClient.durationTicks = Math.max(1, durationTicks);
		domeHoldTicks = 0;
		EclipseRitualClient.lockDelayTicks = Math.max(0, lockDelayTicks);
		EclipseRitualClient.kind = kind;
		EclipseRitualClient.minStrength = minStrength;
		EclipseRitualClient.origin = origin == null ? class_243.field_1353 : origin;
		lockTriggered = false;
		postEffectLoadAttempted = false;
		permanentTweaksCommitted = false;
		pendingDiameterScaleApply = true;
		pendingDiameterScaleApplyTicks = 20; // wait 20 ticks before applying the diameterScale

		if (client != null && client.field_1687 != null) {
			client.field_1687.method_8486(
					EclipseRitualClient.origin.field_1352,
					EclipseRitualClient.origin.field_1351,
					EclipseRitualClient.origin.field_1350,
					class_3417.field_14931,
					class_3419.field_15248,
					1.0f,
					0.75f,
					false);
		}

		if (client != null && client.field_1724 != null) {
			PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Eclipse ritual begins..."), true);
		}

		// Commit permanent sticky changes up-front
		commitPermanentRitualTweaksIfPossible(client);
	}

	/**
	 * Reverts ritual-related Astrocraft changes back to the backed-up pre-ritual values and saves the config.
	 */
	public static void revertPermanentRitualTweaksIfPossible(class_310 client, String reason) {
		if (client == null || client.field_1724 == null) {
			return;
		}
		if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
			return;
		}

		PseClientConfig.Data cfg = PseClientConfig.get();
		if (!cfg.ritualTweaksHaveBackup) {
			PseDebugText.send(client.field_1724,
					class_2561.method_43470("[Plagued Sun Eclipse] No saved pre-ritual Astrocraft sizing to restore."),
					false);
			return;
		}

		int restoreDiameterScale = cfg.ritualTweaksBackupDiameterScale;
		if (restoreDiameterScale <= 0) {
			restoreDiameterScale = DIAMETER_SCALE_FALLBACK_BASELINE;
		}

		boolean restoreMoonDeScaling = cfg.ritualTweaksBackupMoonDeScaling;
		boolean restoreSunScaling = cfg.ritualTweaksBackupSunScaling;

		// Restore the backed-up toggles
		try {
			cfg.enableMoonDeScaling = restoreMoonDeScaling;
		} catch (Throwable ignored) {
		}

		try {
			cfg.enableSolarApocalypseSunScaling = restoreSunScaling;
			PseClientConfig.applyToRuntime();
		} catch (Throwable ignored) {
		}

		// Write config + runtime
		try {
			AstrocraftConfigCompat.writeDiameterScaleToConfigFile(restoreDiameterScale);
		} catch (Throwable ignored) {
		}

		try {
			Object cfgObj = getAstrocraftConfigOrNull();
			if (cfgObj != null) {
				java.lang.reflect.Field f = cfgObj.getClass().getDeclaredField("diameterScale");
				f.setAccessible(true);

				if (f.getType() == int.class) {
					f.setInt(cfgObj, restoreDiameterScale);
				} else if (f.getType() == double.class) {
					f.setDouble(cfgObj, (double) restoreDiameterScale);
				} else {
					f.set(cfgObj, restoreDiameterScale);
				}
			}
		} catch (Throwable ignored) {
		}

		try {
			PseClientConfig.save();
		} catch (Throwable ignored) {
		}

		// Force a rebuild after changing the scale
		try {
			AstrocraftEclipseFinder.forceRebuild();
		} catch (Throwable ignored) {
		}

		PseDebugText.send(client.field_1724,
				class_2561.method_43470("[Plagued Sun Eclipse] Reverted ritual Astrocraft sizing"
						+ (reason == null ? "" : " (" + reason + ")")
						+ ": diameterScale=" + restoreDiameterScale
						+ ", moonDeScaling=" + (restoreMoonDeScaling ? "on" : "off")
						+ ", sunScalingSync=" + (restoreSunScaling ? "on" : "off")),
				false);
	}

	public static void tick(class_310 client) {
		if (!active) {
			return;
		}
		if (client == null || client.field_1687 == null) {
			return;
		}

		boolean applyDiameterNow = true;
		if (pendingDiameterScaleApply) {
			if (pendingDiameterScaleApplyTicks > 0) {
				pendingDiameterScaleApplyTicks--;
			}
			applyDiameterNow = (pendingDiameterScaleApplyTicks <= 0);
		}

		applyRuntimeRitualTweaksIfPossible(client, applyDiameterNow);

		// Once the delayed diameterScale has been applied, force a dome rebuild
		if (pendingDiameterScaleApply && applyDiameterNow) {
			pendingDiameterScaleApply = false;
			try {
				AstrocraftEclipseFinder.forceRebuild();
			} catch (Throwable ignored) {
			}

			// Debug feedback: report the applied sizing (and the Solar Apocalypse sun mult)
			try {
				if (client.field_1724 != null && PseDebugText.enabled()) {
					int live = -1;
					try {
						Object o = getAstrocraftConfigOrNull();
						if (o != null) {
							java.lang.reflect.Field f = o.getClass().getDeclaredField("diameterScale");
							f.setAccessible(true);
							Object v = f.get(o);
							live = (v instanceof Number n) ? n.intValue() : -1;
						}
					} catch (Throwable ignored) {
					}

					int file = -1;
					try {
						file = AstrocraftConfigCompat.readRawDiameterScaleFromConfigFileOr(-1);
					} catch (Throwable ignored) {
					}

					float saMult = 1.0f;
					try {
						saMult = SolarApocalypseCompat.getSunSizeMultiplier(client);
					} catch (Throwable ignored) {
					}

					PseDebugText.send(client.field_1724,
							class_2561.method_43470("[Plagued Sun Eclipse] Ritual sizing applied: "
									+ "diameterScale(live)=" + live
									+ ", diameterScale(file)=" + file
									+ ", solarApocalypseMult=" + saMult),
							true);
				}
			} catch (Throwable ignored) {
			}
		}

		boolean searching = lockTriggered && AstrocraftEclipseLockTask.isActive();

		if (ticks == lockDelayTicks && !lockTriggered) {
			triggerLock(client);
			lockTriggered = true;
			searching = AstrocraftEclipseLockTask.isActive();
		}

		if (searching) {
			// Keep the dome up while locking.
			domeHoldTicks = 20;
		} else if (domeHoldTicks > 0) {
			domeHoldTicks--;
		}

		ticks++;
		if (ticks >= durationTicks && !searching && domeHoldTicks <= 0) {
			active = false;
		}

		updatePostEffect(client);
	}

	private static void commitPermanentRitualTweaksIfPossible(class_310 client) {
		if (client == null || client.field_1724 == null) {
			return;
		}
		if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
			return;
		}
		if (permanentTweaksCommitted) {
			return;
		}

		int desiredScale = getDesiredRitualDiameterScale();

		// Back up the current values if no backup exists yet
		try {
			PseClientConfig.Data cfg = PseClientConfig.get();
			if (!cfg.ritualTweaksHaveBackup) {
				int baseline = AstrocraftConfigCompat.readRawDiameterScaleFromConfigFileOr(DIAMETER_SCALE_FALLBACK_BASELINE);
				cfg.ritualTweaksBackupDiameterScale = baseline;
				cfg.ritualTweaksBackupMoonDeScaling = cfg.enableMoonDeScaling;
				cfg.ritualTweaksBackupSunScaling = cfg.enableSolarApocalypseSunScaling;
				cfg.ritualTweaksHaveBackup = true;

				// Persist the backup immediately
				PseClientConfig.save();
			}
		} catch (Throwable ignored) {
		}

		try {
			if (PseClientConfig.get().enableSolarApocalypseSunScaling) {
				PseClientConfig.get().enableSolarApocalypseSunScaling = false;
				PseClientConfig.applyToRuntime();
				PseClientConfig.save();
			}
		} catch (Throwable ignored) {
		}

		try {
			if (PseClientConfig.get().enableMoonDeScaling) {
				PseClientConfig.get().enableMoonDeScaling = false;
				PseClientConfig.save();
			}
		} catch (Throwable ignored) {
		}

		try {
			AstrocraftConfigCompat.writeDiameterScaleToConfigFile(desiredScale);
		} catch (Throwable ignored) {
		}

		permanentTweaksCommitted = true;
	}

	private static void applyRuntimeRitualTweaksIfPossible(class_310 client, boolean applyDiameterScale) {
		if (client == null || client.field_1724 == null) {
			return;
		}
		if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
			return;
		}

		// Always keep these disabled during ritual runtime
		try {
			PseClientConfig.get().enableMoonDeScaling = false;
		} catch (Throwable ignored) {
		}
		try {
			if (AstrocraftDiameterScaleSync.isEnabled()) {
				AstrocraftDiameterScaleSync.setEnabled(false);
			}
		} catch (Throwable ignored) {
		}

		if (!applyDiameterScale) {
			return;
		}

		int desiredScale = getDesiredRitualDiameterScale();

		try {
			Object cfg = getAstrocraftConfigOrNull();
			if (cfg == null) {
				return;
			}

			java.lang.reflect.Field f = cfg.getClass().getDeclaredField("diameterScale");
			f.setAccessible(true);

			Object curObj = f.get(cfg);
			int cur = (curObj instanceof Number n) ? n.intValue() : 0;
			if (cur == desiredScale) {
				return;
			}

			if (f.getType() == int.class) {
				f.setInt(cfg, desiredScale);
			} else if (f.getType() == double.class) {
				f.setDouble(cfg, (double) desiredScale);
			} else {
				f.set(cfg, desiredScale);
			}
		} catch (Throwable ignored) {
		}
	}

	private static int getDesiredRitualDiameterScale() {
		int v;
		try {
			v = PseClientConfig.get().ritualAstrocraftDiameterScale;
		} catch (Throwable ignored) {
			v = 18;
		}
		if (v < 1) {
			v = 1;
		}
		if (v > 100_000) {
			v = 100_000;
		}
		return v;
	}

	private static Object getAstrocraftConfigOrNull() {
		try {
			Class<?> astrocraftCls = Class.forName("mod.lwhrvw.astrocraft.Astrocraft");
			java.lang.reflect.Field CONFIG = astrocraftCls.getDeclaredField("CONFIG");
			CONFIG.setAccessible(true);
			return CONFIG.get(null);
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static void updatePostEffect(class_310 client) {
		if (client == null) {
			return;
		}

		boolean want = active && PseClientConfig.get().enableRitualPostEffect && shouldShowPostEffect(client);

		class_279 current = client.field_1773.method_3183();
		boolean ours = current != null && RITUAL_POST_EFFECT.toString().equals(current.method_1260());
		if (!want) {
			postEffectLoadAttempted = false;
			if (ours) {
				try {
					((InvokerGameRenderer) client.field_1773).plaguedsuneclipse$disablePostProcessor();
				} catch (Throwable ignored) {
				}
			}
			return;
		}

		if (!ours) {
			if (postEffectLoadAttempted) {
				return;
			}
			try {
				((InvokerGameRenderer) client.field_1773).plaguedsuneclipse$loadPostProcessor(RITUAL_POST_EFFECT);
				postEffectLoadAttempted = true;
			} catch (Throwable ignored) {
				postEffectLoadAttempted = true;
				return;
			}
		}

		current = client.field_1773.method_3183();
		if (current == null || !RITUAL_POST_EFFECT.toString().equals(current.method_1260())) {
			return;
		}

		float alpha = computeAlpha01();
		applyPostEffectUniforms(current, alpha);
	}

	private static float computeAlpha01() {
		boolean searching = lockTriggered && AstrocraftEclipseLockTask.isActive();
		float alpha;
		if (ticks < 12) {
			alpha = class_3532.method_15363(ticks / 12.0f, 0.0f, 1.0f);
		} else if (ticks >= durationTicks && !searching) {
			if (domeHoldTicks > 0) {
				alpha = class_3532.method_15363(domeHoldTicks / 20.0f, 0.0f, 1.0f);
			} else {
				alpha = 0.0f;
			}
		} else {
			alpha = 1.0f;
		}
		return alpha;
	}

	private static boolean shouldShowPostEffect(class_310 client) {
		if (client.field_1687 == null || client.field_1724 == null) {
			return false;
		}
		if (!client.field_1687.method_8597().comp_642()) {
			return false;
		}
		try {
			return client.field_1687.method_8311(client.field_1724.method_24515());
		} catch (Throwable ignored) {
			return true;
		}
	}

	private static void applyPostEffectUniforms(class_279 processor, float alpha01) {
		if (!(processor instanceof AccessorPostEffectProcessor processorAccessor)) {
			return;
		}

		float progress = class_3532.method_15363(alpha01, 0.0f, 1.0f);
		float intensity = class_3532.method_15363(alpha01, 0.0f, 1.0f);

		for (class_283 pass : processorAccessor.plaguedsuneclipse$getPasses()) {
			if (pass == null) {
				continue;
			}

			try {
				class_280 program = pass.method_1295();
				if (program == null) {
					continue;
				}

				program.method_1275(POST_UNIFORM_PROGRESS).method_1251(progress);
				program.method_1275(POST_UNIFORM_INTENSITY).method_1251(intensity);
				program.method_1275(POST_UNIFORM_CENTER).method_1255(0.5f, 0.5f);
				program.method_1279();
			} catch (Throwable ignored) {
			}
		}
	}

	private static void triggerLock(class_310 client) {
		if (client.field_1724 == null) {
			return;
		}
		if (!AstrocraftEclipseFinder.isAvailable()) {
			PseDebugText.send(client.field_1724,
					class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded; cannot lock eclipse."),
					false);
			return;
		}

		AstrocraftEclipseFinder.Kind lockKind = (kind == 1) ?
				AstrocraftEclipseFinder.Kind.LUNAR : AstrocraftEclipseFinder.Kind.SOLAR;
		AstrocraftEclipseLockTask.start(client, lockKind, minStrength);
	}

	// Currently draws nothing
	public static void renderHud(class_332 context, float tickDelta) {
		if (!active) {
			return;
		}
		class_310 client = class_310.method_1551();
		if (client == null || client.method_22683() == null) {
			return;
		}
	}

	public static void renderWorld(WorldRenderContext context) {
		if (!active) return;
		if (!PseClientConfig.get().enableRitualWorldBubble) return;
		if (context == null || context.world() == null) return;

		class_4184 camera = context.camera();
		if (camera == null || !camera.method_19332()) return;

		float tickDelta = context.tickDelta();
		float localTicks = ticks + tickDelta;

		boolean searching = lockTriggered && AstrocraftEclipseLockTask.isActive();

		float alpha;
		if (ticks < 12) {
			alpha = class_3532.method_15363(localTicks / 12.0f, 0.0f, 1.0f);
		} else if (ticks >= durationTicks && !searching) {
			if (domeHoldTicks <= 0) return;
			alpha = class_3532.method_15363(domeHoldTicks / 20.0f, 0.0f, 1.0f);
		} else {
			alpha = 1.0f;
		}

		class_243 camPos = camera.method_19326();

		float targetRadius = DEFILISH_MAX_RADIUS_BLOCKS;
		float growT = class_3532.method_15363(localTicks / (float) durationTicks, 0.0f, 1.0f);
		float grow = expEaseOutNormalized(growT, 3.0f); // exponential, quick at first then slows
		float bubbleRadius = targetRadius * grow;

		class_4587 matrices = context.matrixStack();
		if (matrices == null) return;

		matrices.method_22903();
		matrices.method_22904(origin.field_1352 - camPos.field_1352, origin.field_1351 - camPos.field_1351, origin.field_1350 - camPos.field_1350);

		class_4597.class_4598 consumers = class_310.method_1551().method_22940().method_23001();

		// Slowly scroll the textures horizontally
		float uOffset = localTicks * 0.001f;
		float vOffset = 0.0f;
		int light = 15728880;

		class_1921 layerDark = PseRitualRenderLayers.ritualSphere(RITUAL_DARKNESS_TEXTURE);
		class_1921 layerFolly = PseRitualRenderLayers.ritualSphere(RITUAL_FOLLY_TEXTURE);

		org.joml.Matrix4f mat =
				matrices.method_23760().method_23761();

		// 1) Folly: inverted sphere 1 block inside the darkness bubble.
		float follyRadius = -Math.max(0.0f, bubbleRadius - 1.0f);
		if (follyRadius != 0.0f) {
			net.minecraft.class_4588 vcFolly = consumers.getBuffer(layerFolly);
			emitTexturedSphereOutside(mat, vcFolly, follyRadius, 1.0f, 1.0f, 1.0f, alpha, uOffset, vOffset, light, SPHERE_STACKS, SPHERE_SLICES);
			consumers.method_22994(layerFolly);
		}

		// 2) Darkness: an inverted inner wall plus an outer shell slightly larger than the bubble.
		float bubbleOuterRadius = bubbleRadius + DARKNESS_OUTER_RADIUS_EPSILON;
		net.minecraft.class_4588 vcDark = consumers.getBuffer(layerDark);
		emitTexturedSphereOutside(mat, vcDark, -bubbleRadius, 1.0f, 1.0f, 1.0f, alpha, uOffset, vOffset, light, SPHERE_STACKS, SPHERE_SLICES);
		emitTexturedSphereOutside(mat, vcDark, bubbleOuterRadius, 1.0f, 1.0f, 1.0f, alpha, uOffset, vOffset, light, SPHERE_STACKS, SPHERE_SLICES);
		consumers.method_22994(layerDark);
		matrices.method_22909();
	}

	private static float expEaseOutNormalized(float t, float k) {
		if (t <= 0.0f) {
			return 0.0f;
		}
		if (t >= 1.0f) {
			return 1.0f;
		}
		double kk = Math.max(0.001, k);
		double denom = 1.0 - Math.exp(-kk);
		return (float) ((1.0 - Math.exp(-kk * t)) / denom);
	}

	/**
	 * Emits a textured sphere as POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL with an outward normal.
	 * If {@code radius} is negative, the sphere is mirrored and the normal inverted so the inner wall shows.
	 */
	private static void emitTexturedSphereOutside(
			org.joml.Matrix4f mat,
			net.minecraft.class_4588 vc,
			float radius,
			float r,
			float g,
			float b,
			float a,
			float uOffset,
			float vOffset,
			int light,
			int stacks,
			int slices
	) {
		if (a <= 0.001f || Math.abs(radius) <= 0.001f) {
			return;
		}

		boolean flipNormal = radius < 0.0f;

		for (int i = 0; i < stacks; i++) {
			float v0 = (float) i / (float) stacks + vOffset;
			float v1 = (float) (i + 1) / (float) stacks + vOffset;

			float phi0 = (float) (Math.PI * ((double) i / (double) stacks) - (Math.PI / 2.0));
			float phi1 = (float) (Math.PI * ((double) (i + 1) / (double) stacks) - (Math.PI / 2.0));

			float y0 = class_3532.method_15374(phi0);
			float y1 = class_3532.method_15374(phi1);
			float ring0 = class_3532.method_15362(phi0);
			float ring1 = class_3532.method_15362(phi1);

			for (int j = 0; j < slices; j++) {
				float u0 = (float) j / (float) slices + uOffset;
				float u1 = (float) (j + 1) / (float) slices + uOffset;

				float theta0 = (float) (2.0 * Math.PI * ((double) j / (double) slices));
				float theta1 = (float) (2.0 * Math.PI * ((double) (j + 1) / (double) slices));

				// positions on unit sphere for this slice
				float x00 = class_3532.method_15362(theta0) * ring0;
				float z00 = class_3532.method_15374(theta0) * ring0;

				float x10 = class_3532.method_15362(theta1) * ring0;
				float z10 = class_3532.method_15374(theta1) * ring0;

				float x01 = class_3532.method_15362(theta0) * ring1;
				float z01 = class_3532.method_15374(theta0) * ring1;

				float x11 = class_3532.method_15362(theta1) * ring1;
				float z11 = class_3532.method_15374(theta1) * ring1;

				// Two triangles per quad
				emitSphereVertex(mat, vc, x00, y0, z00, radius, r, g, b, a, u0, v0, light, flipNormal);
				emitSphereVertex(mat, vc, x01, y1, z01, radius, r, g, b, a, u0, v1, light, flipNormal);
				emitSphereVertex(mat, vc, x11, y1, z11, radius, r, g, b, a, u1, v1, light, flipNormal);
				emitSphereVertex(mat, vc, x00, y0, z00, radius, r, g, b, a, u0, v0, light, flipNormal);
				emitSphereVertex(mat, vc, x11, y1, z11, radius, r, g, b, a, u1, v1, light, flipNormal);
				emitSphereVertex(mat, vc, x10, y0, z10, radius, r, g, b, a, u1, v0, light, flipNormal);
			}
		}
	}

	private static void emitSphereVertex(
			org.joml.Matrix4f mat,
			net.minecraft.class_4588 vc,
			float nx,
			float ny,
			float nz,
			float radius,
			float r,
			float g,
			float b,
			float a,
			float u,
			float v,
			int light,
			boolean flipNormal
	) {
		float x = nx * radius;
		float y = ny * radius;
		float z = nz * radius;

		// Wrap UVs into [0, 1)
		float uu = u - (float) Math.floor(u);
		float vv = v - (float) Math.floor(v);

		float nnx = flipNormal ? -nx : nx;
		float nny = flipNormal ? -ny : ny;
		float nnz = flipNormal ? -nz : nz;

		vc.method_22918(mat, x, y, z)
				.method_22915(r, g, b, a)
				.method_22913(uu, vv)
				.method_22922(net.minecraft.class_4608.field_21444)
				.method_22916(light)
				.method_22914(nnx, nny, nnz)
				.method_1344();
	}
}
