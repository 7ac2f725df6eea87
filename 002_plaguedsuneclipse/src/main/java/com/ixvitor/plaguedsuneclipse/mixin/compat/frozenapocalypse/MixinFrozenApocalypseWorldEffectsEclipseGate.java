/*
 * Gates FrozenApocalypse's world effects behind the unlock that FrozenApocalypseGate keeps. While
 * the server is locked, shouldSkipTick is forced to true and updateFrozenApocalypseLevel is
 * cancelled. Once unlocked, the level update is replaced. The day count restarts at the stored
 * unlock day, and the level becomes the highest configured level whose starting day has been
 * reached. That level is written into the level game rule.
 */
package com.ixvitor.plaguedsuneclipse.mixin.compat.frozenapocalypse;

import com.ixvitor.plaguedsuneclipse.server.FrozenApocalypseGate;

import jaggwagg.frozen_apocalypse.FrozenApocalypse;
import jaggwagg.frozen_apocalypse.apocalypse.WorldEffects;
import jaggwagg.frozen_apocalypse.config.ApocalypseLevel;
import jaggwagg.frozen_apocalypse.world.ModBooleanGameRules;
import jaggwagg.frozen_apocalypse.world.ModIntegerGameRules;

import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = WorldEffects.class, remap = false)
public abstract class MixinFrozenApocalypseWorldEffectsEclipseGate {
    private MixinFrozenApocalypseWorldEffectsEclipseGate() {}

    @Inject(method = "shouldSkipTick", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void gateFrozenApocalypseStart(class_3218 serverWorld, CallbackInfoReturnable<Boolean> cir) {
        // The result is overridden only while locked; once unlocked, the original shouldSkipTick
        // answer stands.
        if (!FrozenApocalypseGate.isUnlocked(serverWorld.method_8503())) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "updateFrozenApocalypseLevel", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void updateFrozenApocalypseLevelFromEclipseDayZero(class_3218 serverWorld, CallbackInfo ci) {
        if (!FrozenApocalypseGate.isUnlocked(serverWorld.method_8503())) {
            ci.cancel();
            return;
        }

        // Follows the each-day update boolean rule: when it is off, the original update is also
        // cancelled, so the level game rule is left as it is.
        if (!serverWorld.method_8450().method_20746(ModBooleanGameRules.FROZEN_APOCALYPSE_LEVEL_UPDATES_EACH_DAY.getKey()).method_20753()) {
            ci.cancel();
            return;
        }

        int unlockDay = FrozenApocalypseGate.getUnlockStartDay(serverWorld.method_8503());
        int currentDay = (int)Math.floor(serverWorld.method_8532() / 24000.0F);
        // The inner max stops an unset start day of -1 from adding a day, and the outer max clamps
        // the result to 0. Example: a time of 130000 gives currentDay 5, and with unlockDay 3,
        // apocalypseDay is 2.
        int apocalypseDay = Math.max(0, currentDay - Math.max(0, unlockDay));

        // Takes the largest level among entries whose starting day is at or below apocalypseDay;
        // if no entry qualifies, the level is 0.
        int level = FrozenApocalypse.CONFIG.getApocalypseLevels().stream()
                .filter(v -> v.getStartingDay() <= apocalypseDay)
                .mapToInt(ApocalypseLevel::getApocalypseLevel)
                .max()
                .orElse(0);

        serverWorld.method_8450().method_20746(ModIntegerGameRules.FROZEN_APOCALYPSE_LEVEL.getKey()).method_35236(level, serverWorld.method_8503());
        // Cancelling stops the original day-based update from overwriting the level just written.
        ci.cancel();
    }
}
