/*
 * Post-filters Solar Apocalypse's apocalypseChecks result at RETURN, turning some true answers
 * into false during an eclipse. Two descriptors are listed with require = 0, so the hook applies
 * to whichever one exists. A false result, or a world that is not a class_3218, is left alone. A
 * kind-0 Astrocraft lock forces false. Otherwise the effective totality decides: none keeps true,
 * a zero sun factor forces false, and in between true survives only when the draw from field_9229
 * does not exceed the sun factor.
 */
package com.ixvitor.plaguedsuneclipse.mixin.compat.solarapocalypse;

import com.ixvitor.plaguedsuneclipse.EclipseStrength;
import com.ixvitor.plaguedsuneclipse.server.AstrocraftLockPersistentState;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.smushytaco.solar_apocalypse.SolarApocalypse", remap = false)
public abstract class MixinSolarApocalypseChecksEclipseGate {
    @Inject(
        method = {
            "apocalypseChecks(Lnet/minecraft/world/World;Lnet/minecraft/util/math/BlockPos;)Z",
            "apocalypseChecks(Lnet/minecraft/class_1937;Lnet/minecraft/class_2338;)Z"
        },
        at = @At("RETURN"),
        cancellable = true,
        remap = false,
        require = 0
    )
    private void pse_gateApocalypseChecks(class_1937 world, class_2338 pos, CallbackInfoReturnable<Boolean> cir) {
        // Only a true answer can be overridden; a null or false return is left as it is.
        if (!Boolean.TRUE.equals(cir.getReturnValue())) return;
        if (!(world instanceof class_3218 serverWorld)) return;

        try {
            if (serverWorld.method_8503() != null) {
                AstrocraftLockPersistentState lock = AstrocraftLockPersistentState.get(serverWorld.method_8503());
                if (lock != null && lock.isLocked() && lock.getKind() == 0) {
                    cir.setReturnValue(false);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }

        double totality = EclipseStrength.getSolarApocalypseEffectiveTotality(serverWorld);
        if (totality <= 0.0) return;

        // There is no separate full-totality branch here, so at high totality the outcome depends
        // only on what toSunFactor returns.
        float keepChance = EclipseStrength.toSunFactor(totality);
        if (keepChance <= 0.0f) {
            cir.setReturnValue(false);
            return;
        }

        // Gate only when we are actually in a Solar Apocalypse event tick (we're already in apocalypseChecks).
        if (serverWorld.field_9229.method_43057() > keepChance) {
            cir.setReturnValue(false);
        }
    }
}
