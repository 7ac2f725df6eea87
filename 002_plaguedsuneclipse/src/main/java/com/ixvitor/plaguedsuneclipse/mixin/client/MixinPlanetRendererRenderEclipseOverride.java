/*
 * Observes Astrocraft's occultation results for each rendered body without changing them. After
 * calcOccultations finishes, it finds the disk's texture id and renderer name by reflection. It
 * forwards the occulted and inShadow values to AstrocraftEclipseTelemetry for the Sun or the Moon,
 * and logs each texture id once, up to 32 ids.
 */
package com.ixvitor.plaguedsuneclipse.mixin.client;

import com.ixvitor.plaguedsuneclipse.client.AstrocraftEclipseTelemetry;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "mod.lwhrvw.astrocraft.planets.PlanetRenderer$Render", remap = false)
@Environment(EnvType.CLIENT)
public class MixinPlanetRendererRenderEclipseOverride {
	private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/AstrocraftEclipseOverride");
	private static final int MAX_LOGGED_DISKS = 32;
	/**
	 * Concurrent set shared by all instances; add returns false for an id already present, so each
	 * id is logged once.
	 */
	private static final Set<String> LOGGED_DISK_TEXTURE_IDS = ConcurrentHashMap.newKeySet();

	/**
	 * These are read only at the tail of calcOccultations, after the calculation has set them.
	 */
	@Shadow private double occulted;
	@Shadow private double inShadow;

	@Inject(method = "calcOccultations()V", at = @At("TAIL"), remap = false)
	private void pse_captureNaturalOccultations(CallbackInfo ci) {
		String[] diskInfo = pse_tryGetDiskInfo();
		if (diskInfo == null || diskInfo.length < 2) {
			return;
		}

		String diskTextureId = diskInfo[0];
		String rendererName = diskInfo[1];
		// A null name stops here, so the texture id, which falls back to the name, is non-null
		// below, as the concurrent set requires.
		if (rendererName == null) return;

		boolean isSun = rendererName.equals("SUN");
		boolean isMoon = rendererName.equals("MOON");

		// No more ids are logged once 32 are stored.
		if (LOGGED_DISK_TEXTURE_IDS.size() < MAX_LOGGED_DISKS && LOGGED_DISK_TEXTURE_IDS.add(diskTextureId)) {
			LOGGER.info("Astrocraft calcOccultations disk texture id='{}' (renderer={}, sunLike={}, moonLike={})",
				diskTextureId,
				rendererName,
				isSun,
				isMoon
			);
		}

		if (isSun) {
			AstrocraftEclipseTelemetry.updateSun(diskTextureId, occulted, inShadow);
		} else if (isMoon) {
			AstrocraftEclipseTelemetry.updateMoon(diskTextureId, occulted, inShadow);
		}

		// Natural values are not overridden here.
	}

	/**
	 * Only a getRenderer failure is tolerated, leaving the name null; a failure on getDisk, model
	 * or the texture field makes the whole lookup return null.
	 */
	private String[] pse_tryGetDiskInfo() {
		// Returns { textureIdString, rendererNameString } for the current disk, or null if unknown.
		// Best-effort reflection; failure should never impact gameplay.
		try {
			Object disk = getClass().getMethod("getDisk").invoke(this);
			if (disk == null) {
				return null;
			}
			Object model = disk.getClass().getMethod("model").invoke(disk);
			if (model == null) {
				return null;
			}

			String rendererName = null;
			try {
				Object renderer = model.getClass().getMethod("getRenderer").invoke(model);
				if (renderer != null) {
					rendererName = String.valueOf(renderer);
				}
			} catch (Throwable ignored) {
			}

			Field textureField = model.getClass().getDeclaredField("texture");
			textureField.setAccessible(true);
			Object textureIdentifier = textureField.get(model);
			String textureId = textureIdentifier != null ? String.valueOf(textureIdentifier) : null;

			if (textureId == null) {
				// Uses the renderer name as the id when there is no texture, so logging and
				// telemetry still get a key.
				textureId = rendererName;
			}

			return new String[] { textureId, rendererName };
		} catch (Throwable ignored) {
			return null;
		}
	}
}
