/*
 * Decides when FrozenApocalypse may progress in a world; the unlock flag and start day live in
 * FrozenApocalypseUnlockState. Until the world is unlocked, tick and enforceLockedBaseline pin
 * FrozenApocalypse's active level and its level game rule to the baseline. Unlocking happens
 * through unlockFromRitual, or in tick once the solar eclipse strength reaches the configured
 * ritual threshold. Both paths record the current overworld day, which the world-effects hook
 * subtracts to count apocalypse days.
 */
package com.ixvitor.plaguedsuneclipse.server;

import com.ixvitor.plaguedsuneclipse.config.PseCommonConfig;

import jaggwagg.frozen_apocalypse.FrozenApocalypse;
import jaggwagg.frozen_apocalypse.config.ApocalypseLevel;
import jaggwagg.frozen_apocalypse.world.ModIntegerGameRules;

import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

public final class FrozenApocalypseGate {
    private FrozenApocalypseGate() {}

    /**
     * Added to the strength so values a hair below the threshold still count: with threshold 1.0,
     * a strength of 0.9999995 becomes 1.0000005 and unlocks.
     */
    private static final double TOTALITY_EPS = 1e-6;

    public static boolean isUnlocked(MinecraftServer server) {
        return FrozenApocalypseUnlockState.get(server).isUnlocked();
    }

    public static int getUnlockStartDay(MinecraftServer server) {
        return FrozenApocalypseUnlockState.get(server).getUnlockStartDay();
    }

    public static void unlockFromRitual(MinecraftServer server) {
        if (server == null) return;

        // Start the PSE day counter at ritual completion time.
        int day = currentOverworldDay(server);
        FrozenApocalypseUnlockState.get(server).unlockAtDay(day);
    }

    public static void tick(MinecraftServer server) {
        if (server == null) return;

        // Keep the apocalypse at its baseline until unlocked.
        enforceLockedBaseline(server);

        FrozenApocalypseUnlockState state = FrozenApocalypseUnlockState.get(server);
        if (state.isUnlocked()) {
            // Ensure the unlock day is stable and persisted.
            state.unlockAtDay(currentOverworldDay(server));
            return;
        }

        // With solar disabled in ServerEclipseState, this strength-based unlock is skipped.
        if (!ServerEclipseState.isSolarEnabled()) return;

        // Optional convenience: if totality already reached the ritual threshold, unlock timer.
        double threshold = clamp01(PseCommonConfig.get().ritualTotalityThreshold);
        double strength = ServerEclipseState.getSolarStrength();
        if (Double.isFinite(strength) && (strength + TOTALITY_EPS) >= threshold) {
            state.unlockAtDay(currentOverworldDay(server));
        }
    }

    /**
     * Force FrozenApocalypse's apocalypse level to 0 until its ritual gate has been completed.
     */
    public static void enforceLockedBaseline(MinecraftServer server) {
        if (server == null) return;

        FrozenApocalypseUnlockState state = FrozenApocalypseUnlockState.get(server);
        if (state.isUnlocked()) return;

        // Reset the active level to the level-0 entry, or the first configured level.
        try {
            // Prefers the entry whose level is 0, falling back to the first configured entry. An
            // empty level list throws, the exception is swallowed, and the active level is left
            // unchanged.
            ApocalypseLevel base = FrozenApocalypse.CONFIG.getApocalypseLevels().stream()
                    .filter(v -> v.getApocalypseLevel() == 0)
                    .findFirst()
                    .orElse(FrozenApocalypse.CONFIG.getApocalypseLevels().get(0));
            FrozenApocalypse.apocalypseLevel = base;
        } catch (Throwable ignored) {
        }

        try {
            // Also writes 0 to the overworld's level game rule; any failure here is ignored.
            class_3218 overworld = server.method_3847(class_1937.field_25179);
            if (overworld != null) {
                overworld.method_8450().method_20746(ModIntegerGameRules.FROZEN_APOCALYPSE_LEVEL.getKey()).method_35236(0, server);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns 0 when the server or overworld is missing, so an unlock recorded then starts at day
     * 0. Example: a time of 50000 gives day 2.
     */
    private static int currentOverworldDay(MinecraftServer server) {
        if (server == null) return 0;
        class_3218 overworld = server.method_3847(class_1937.field_25179);
        if (overworld == null) return 0;
        // Day = floor(timeOfDay / 24000).
        return (int) Math.floor(overworld.method_8532() / 24_000.0);
    }

    private static double clamp01(double value) {
        if (value < 0.0) return 0.0;
        if (value > 1.0) return 1.0;
        return value;
    }
}
