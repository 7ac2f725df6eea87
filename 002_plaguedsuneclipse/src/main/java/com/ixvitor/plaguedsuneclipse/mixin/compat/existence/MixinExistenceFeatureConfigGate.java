/*
 * Intercepts five Existence feature methods at their start and cancels each call unless four
 * conditions hold. PSE's compat config must have both the master switch and that feature's flag
 * on, the feature's check interval must have passed, and a percentage roll must succeed. Throttle
 * state lives in five static tick fields, one per feature, selected by an integer key from 0 to 4
 * that each hook passes to pse_shouldThrottle. With require = 0, a missing target method does not
 * fail the mixin. The throttle runs before the roll, so a call that clears the interval records
 * its tick even when the roll then cancels it.
 */
package com.ixvitor.plaguedsuneclipse.mixin.compat.existence;

import com.ixvitor.plaguedsuneclipse.compat.existence.ExistenceCompatConfig;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gates Existence's optional feature branches behind PSE's compat config,
 * with per-feature enable flags, check intervals and spawn chances.
 */
@Mixin(targets = "me.cipher.existence.Existence", remap = false)
public abstract class MixinExistenceFeatureConfigGate {
    /**
     * Long.MIN_VALUE means never checked. These fields are static, so they outlive a single
     * server, which is why pse_shouldThrottle treats a tick count lower than the stored one as a
     * fresh start.
     */
    @Unique private static long pse_lastGhostCheckTick = Long.MIN_VALUE;
    @Unique private static long pse_lastDiaryCheckTick = Long.MIN_VALUE;
    @Unique private static long pse_lastRealRevealCheckTick = Long.MIN_VALUE;
    @Unique private static long pse_lastRelicCheckTick = Long.MIN_VALUE;
    @Unique private static long pse_lastRecorderCheckTick = Long.MIN_VALUE;

    @Inject(method = "handleGhostSpawn", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void pse_gateGhostSpawn(MinecraftServer server, CallbackInfo ci) {
        ExistenceCompatConfig.Data cfg = ExistenceCompatConfig.get();
        if (!cfg.enabled || !cfg.enableGhostSpawns) {
            ci.cancel();
            return;
        }
        // Because of short-circuit evaluation, the roll happens only when the call is not
        // throttled. A failed roll still uses up the interval, since the tick was already stored.
        if (pse_shouldThrottle(server, cfg.ghostCheckIntervalTicks, 0) || pse_rollFailed(cfg.ghostSpawnChancePercent)) {
            ci.cancel();
        }
    }

    @Inject(method = "handleDiarySpawn", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void pse_gateDiarySpawn(MinecraftServer server, CallbackInfo ci) {
        ExistenceCompatConfig.Data cfg = ExistenceCompatConfig.get();
        if (!cfg.enabled || !cfg.enableDiarySpawns) {
            ci.cancel();
            return;
        }
        // Key 1 must match the diary field in both switches of pse_shouldThrottle. Keys 0 to 4
        // pair with the five hooks in order.
        if (pse_shouldThrottle(server, cfg.diaryCheckIntervalTicks, 1) || pse_rollFailed(cfg.diarySpawnChancePercent)) {
            ci.cancel();
        }
    }

    @Inject(method = "triggerRealReveal", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void pse_gateRealReveal(MinecraftServer server, CallbackInfo ci) {
        ExistenceCompatConfig.Data cfg = ExistenceCompatConfig.get();
        if (!cfg.enabled || !cfg.enableRealReveal) {
            ci.cancel();
            return;
        }
        // Key 2 selects the real-reveal tick field.
        if (pse_shouldThrottle(server, cfg.realRevealCheckIntervalTicks, 2) || pse_rollFailed(cfg.realRevealChancePercent)) {
            ci.cancel();
        }
    }

    @Inject(method = "spawnRelic", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void pse_gateRelicSpawn(MinecraftServer server, CallbackInfo ci) {
        ExistenceCompatConfig.Data cfg = ExistenceCompatConfig.get();
        if (!cfg.enabled || !cfg.enableRelicSpawns) {
            ci.cancel();
            return;
        }
        // Key 3 selects the relic tick field.
        if (pse_shouldThrottle(server, cfg.relicCheckIntervalTicks, 3) || pse_rollFailed(cfg.relicSpawnChancePercent)) {
            ci.cancel();
        }
    }

    @Inject(method = "spawnRecorder", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void pse_gateRecorderSpawn(MinecraftServer server, CallbackInfo ci) {
        ExistenceCompatConfig.Data cfg = ExistenceCompatConfig.get();
        if (!cfg.enabled || !cfg.enableRecorderSpawns) {
            ci.cancel();
            return;
        }
        // Key 4 selects the recorder tick field.
        if (pse_shouldThrottle(server, cfg.recorderCheckIntervalTicks, 4) || pse_rollFailed(cfg.recorderSpawnChancePercent)) {
            ci.cancel();
        }
    }

    @Unique
    private static boolean pse_rollFailed(int chancePercent) {
        // Out-of-range chances are clamped. At 100 or above the roll always passes without drawing
        // a random number, and at 0 or below it always fails.
        int p = Math.max(0, Math.min(100, chancePercent));
        if (p >= 100) return false;
        if (p <= 0) return true;
        // For example, with p = 25 the draw is 0 to 99, and 25 through 99 count as failures, so 75
        // of 100 calls are cancelled.
        return ThreadLocalRandom.current().nextInt(100) >= p;
    }

    @Unique
    private static boolean pse_shouldThrottle(MinecraftServer server, int intervalTicks, int key) {
        // A null server is never throttled and no tick is recorded.
        if (server == null) return false;
        int interval = Math.max(1, intervalTicks);
        // Intervals of 1 or less (including 0 and negatives, after the max) mean the call is never
        // throttled, and no state is written.
        if (interval <= 1) return false;

        long now = server.method_3780();
        long last;
        switch (key) {
            case 0 -> last = pse_lastGhostCheckTick;
            case 1 -> last = pse_lastDiaryCheckTick;
            case 2 -> last = pse_lastRealRevealCheckTick;
            case 3 -> last = pse_lastRelicCheckTick;
            case 4 -> last = pse_lastRecorderCheckTick;
            default -> last = Long.MIN_VALUE;
        }

        // A tick count below the stored one means a new server started; don't throttle then.
        if (last != Long.MIN_VALUE && now >= last && now - last < interval) {
            // For example, with last = 1000 and an interval of 200, a call at tick 1150 is
            // throttled because 150 < 200. A call at 1200 passes and stores 1200.
            return true;
        }

        // The tick is stored only when the call was not throttled, so each interval is measured
        // from the last call that got through.
        switch (key) {
            case 0 -> pse_lastGhostCheckTick = now;
            case 1 -> pse_lastDiaryCheckTick = now;
            case 2 -> pse_lastRealRevealCheckTick = now;
            case 3 -> pse_lastRelicCheckTick = now;
            case 4 -> pse_lastRecorderCheckTick = now;
            default -> {
            }
        }
        return false;
    }
}
