package com.ixvitor.plaguedsuneclipse.mixin.client;

import com.ixvitor.plaguedsuneclipse.client.AstrocraftEclipseTelemetry;
import com.ixvitor.plaguedsuneclipse.client.AstrocraftTimeOverrideState;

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

/**
 * Captures Astrocraft's occlusion values ("occulted" and "in shadow") after {@code calcOccultations()}
 * and pushes them into {@link AstrocraftEclipseTelemetry}. While the debug time override is active,
 * the values are replaced by the forced solar/lunar strength first.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "mod.lwhrvw.astrocraft.planets.PlanetRenderer$Render", remap = false)
public class MixinPlanetRendererRenderEclipseOverride {
  private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/AstrocraftEclipseOverride");
  private static final int MAX_LOGGED_DISKS = 32;
  private static final Set<String> LOGGED_DISK_TEXTURE_IDS = ConcurrentHashMap.newKeySet();

  // Astrocraft internal fields on PlanetRenderer.Render
  @Shadow private double occulted;
  @Shadow private double inShadow;

  /**
   * Inject at the tail so we read the final occlusion weights after Astrocraft's calculation.
   */
  @Inject(method = "calcOccultations()V", remap = false, at = @At("TAIL"))
  private void pse_captureNaturalOccultations(CallbackInfo ci) {
    // The renderer name tells which body this disk is ("SUN" vs "MOON").
    String[] diskInfo = pse_tryGetDiskInfo();
    if (diskInfo == null || diskInfo.length < 2) return;
    String diskTextureId = diskInfo[0];
    String rendererName = diskInfo[1];
    if (rendererName == null) return;

    boolean isSun = rendererName.equals("SUN");
    boolean isMoon = rendererName.equals("MOON");

    // Force occlusion weights when debug time override is active (renderer path).
    if (AstrocraftTimeOverrideState.isEnabled()) {
      double forced = -1.0;
      if (isSun) forced = AstrocraftTimeOverrideState.getForcedSolarStrength01();
      else if (isMoon) forced = AstrocraftTimeOverrideState.getForcedLunarStrength01();
      if (forced >= 0.0) {
        occulted = forced;
        inShadow = forced;
      }
    }

    // Log once per unique disk texture id, up to MAX_LOGGED_DISKS ids
    if (LOGGED_DISK_TEXTURE_IDS.size() < MAX_LOGGED_DISKS && LOGGED_DISK_TEXTURE_IDS.add(diskTextureId)) {
      LOGGER.info("Astrocraft calcOccultations disk texture id='{}' (renderer={}, sunLike={}, moonLike={})",
          diskTextureId, rendererName, isSun, isMoon);
    }

    if (isSun) {
      AstrocraftEclipseTelemetry.updateSun(diskTextureId, occulted, inShadow);
    } else if (isMoon) {
      AstrocraftEclipseTelemetry.updateMoon(diskTextureId, occulted, inShadow);
    }
  }

  /**
   * Best-effort metadata extraction via reflection, without hard-binding to Astrocraft internals.
   *
   * Returns: [diskTextureId, rendererName], or null on failure
   */
  private String[] pse_tryGetDiskInfo() {
    try {
      Object disk = this.getClass().getMethod("getDisk").invoke(this);
      if (disk == null) return null;

      Object model = disk.getClass().getMethod("model").invoke(disk);
      if (model == null) return null;

      // capture the renderer's string form
      String rendererName = null;
      try {
        Object renderer = model.getClass().getMethod("getRenderer").invoke(model);
        if (renderer != null) rendererName = String.valueOf(renderer);
      } catch (Throwable ignored) {
        // getRenderer() unavailable; leave the name null
      }

      Field textureField = model.getClass().getDeclaredField("texture");
      textureField.setAccessible(true);
      Object tex = textureField.get(model);
      String textureId = tex != null ? String.valueOf(tex) : null;
      // Fall back to the renderer name when there is no texture.
      if (textureId == null) textureId = rendererName;
      return new String[] { textureId, rendererName };
    } catch (Throwable ignored) {
      return null;
    }
  }
}
