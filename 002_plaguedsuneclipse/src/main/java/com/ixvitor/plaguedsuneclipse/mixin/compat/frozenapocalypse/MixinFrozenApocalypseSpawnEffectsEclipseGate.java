/*
 * Injects at the head of FrozenApocalypse's SpawnEffects.canMobNotSpawn and forces it to return
 * false, so this check never blocks a spawn, whatever the world, spawn reason or position.
 */
package com.ixvitor.plaguedsuneclipse.mixin.compat.frozenapocalypse;

import jaggwagg.frozen_apocalypse.apocalypse.SpawnEffects;

import net.minecraft.class_1936;
import net.minecraft.class_2338;
import net.minecraft.class_3730;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SpawnEffects.class, remap = false)
public abstract class MixinFrozenApocalypseSpawnEffectsEclipseGate {
    private MixinFrozenApocalypseSpawnEffectsEclipseGate() {}

    /**
     * require = 0 lets the game load even if canMobNotSpawn cannot be found; the hook then has no
     * effect.
     */
    @Inject(method = "canMobNotSpawn", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void disableFrozenSpawnRestriction(class_1936 world, class_3730 spawnReason, class_2338 pos, CallbackInfoReturnable<Boolean> cir) {
        // Always lift FrozenApocalypse's spawn restriction.
        cir.setReturnValue(false);
    }
}
