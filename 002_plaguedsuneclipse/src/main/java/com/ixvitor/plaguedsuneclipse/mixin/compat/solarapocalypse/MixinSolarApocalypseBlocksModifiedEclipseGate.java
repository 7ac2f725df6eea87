/*
 * Throttles Solar Apocalypse's random-tick block aging during an eclipse. The head hook on
 * apocalypseRandomTicks first cancels the call outright while a stored Astrocraft lock of kind 0
 * is active. Otherwise it reads the effective totality from EclipseStrength. Zero or less leaves
 * aging untouched, and 1 or more cancels it. In between, a call runs only when the draw from
 * field_9229 is no greater than the sun factor.
 */
package com.ixvitor.plaguedsuneclipse.mixin.compat.solarapocalypse;

import com.ixvitor.plaguedsuneclipse.EclipseStrength;
import com.ixvitor.plaguedsuneclipse.server.AstrocraftLockPersistentState;

import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.smushytaco.solar_apocalypse.mixin_logic.BlocksAreModifiedLogic", remap = false)
public abstract class MixinSolarApocalypseBlocksModifiedEclipseGate {
    @Inject(method = "apocalypseRandomTicks", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void pse_gateApocalypseRandomTicks(class_3218 world, @Coerce Object profiler, @Coerce Object chunk, int chunkX, int chunkZ, CallbackInfo ci) {
        // Skip aging entirely while an Astrocraft lock of kind 0 is active.
        try {
            // Any failure while reading the lock is swallowed, so the call falls through to the
            // totality checks.
            if (world != null && world.method_8503() != null) {
                AstrocraftLockPersistentState lock = AstrocraftLockPersistentState.get(world.method_8503());
                if (lock != null && lock.isLocked() && lock.getKind() == 0) {
                    ci.cancel();
                    return;
                }
            }
        } catch (Throwable ignored) {
        }

        double totality = EclipseStrength.getSolarApocalypseEffectiveTotality(world);
        if (totality <= 0.0) return;

        // Full totality stops aging; partial totality lets it run with the sun-factor chance.
        if (totality >= 1.0) {
            ci.cancel();
            return;
        }

        // Example: with keepChance 0.3, a draw of 0.5 cancels this call and a draw of 0.2 lets it
        // run.
        float keepChance = EclipseStrength.toSunFactor(totality);
        if (keepChance <= 0.0f) {
            ci.cancel();
            return;
        }

        if (world.field_9229.method_43057() > keepChance) {
            ci.cancel();
        }
    }
}
