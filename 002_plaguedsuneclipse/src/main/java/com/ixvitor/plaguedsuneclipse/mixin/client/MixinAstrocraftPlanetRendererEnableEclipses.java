package com.ixvitor.plaguedsuneclipse.mixin.client;

import com.ixvitor.plaguedsuneclipse.client.AstrocraftTimeOverrideState;

import mod.lwhrvw.astrocraft.config.AstrocraftConfig;
import mod.lwhrvw.astrocraft.planets.PlanetRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * While the Astrocraft time override is enabled, Astrocraft renders eclipses even if
 * its own config has enableEclipses=false.
 *
 * We do that by overriding the enableEclipses read inline at the GETFIELD site in renderAll.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = PlanetRenderer.class, remap = false)
public class MixinAstrocraftPlanetRendererEnableEclipses {

    /**
     * Replaces every GETFIELD of enableEclipses inside renderAll.
     */
    @Redirect(
            method = "renderAll",
            remap = false,

            at = @At(
                    value = "FIELD",
                    target = "Lmod/lwhrvw/astrocraft/config/AstrocraftConfig;enableEclipses:Z",
                    opcode = Opcodes.GETFIELD
            )
    )
    private static boolean pse_forceEnableEclipses(AstrocraftConfig configInstance) {
        // Only this read changes; the config field is never written, so Astrocraft's own setting
        // applies again once the override is off.
        if (AstrocraftTimeOverrideState.isEnabled()) {
            return true;
        }
        return configInstance.enableEclipses;
    }
}
