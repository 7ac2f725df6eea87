/*
 * Runs an incremental eclipse search on the client, one sample at most per tick. tick() passes a
 * chain of guards: a world is loaded, the finder is available, no ritual is active, the seeder is
 * enabled, no preset build or other search is running, the target count is unmet and no eclipse
 * override is on. It then uses the players' AFK state, whether the runtime profile matches the
 * target, and the dimension to decide whether to sample. stepScan moves a persisted ScanCursor
 * through sweeps that zoom in on the strongest sample, and records a hit in the time store once
 * strength reaches the ritual totality threshold. Per-world progress lives in a lazily loaded map
 * keyed by getWorldKey, saved as JSON with throttling and an atomic replace. Ritual sizing is
 * applied and undone as a pair through captured overrides, and a debug HUD shows the latest
 * status.
 */
package com.ixvitor.plaguedsuneclipse.client;

import com.ixvitor.plaguedsuneclipse.EclipseOverrideState;
import com.ixvitor.plaguedsuneclipse.client.config.PseClientConfig;
import com.ixvitor.plaguedsuneclipse.client.ritual.EclipseRitualClient;
import com.ixvitor.plaguedsuneclipse.config.PseCommonConfig;
import com.ixvitor.plaguedsuneclipse.util.PseDebugText;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1132;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_642;

/**
 * Background seeder (CLIENT): incrementally scans for Astrocraft eclipses and records results
 * into the time store, keeping per-world progress in its own seeder state file.
 *
 * This class is intentionally safe: it bails gracefully if Astrocraft isn't loaded.
 */
@Environment(EnvType.CLIENT)
public final class AstrocraftEclipseBackgroundSeeder {

    /**
     * Static-only holder; all state lives in static fields shared by every world and call.
     */
    private AstrocraftEclipseBackgroundSeeder() {}

    /**
     * After two sweeps in a row with no improvement while below the threshold, the cursor centre
     * moves forward by this many planet-years and the window resets to its initial size.
     */
    private static final double STALL_ADVANCE_YEARS = 2.0;
    /**
     * Minimum rise of the best strength over the previous sweep's best that counts as improvement;
     * e.g. 0.40 to 0.4000005 is not an improvement and counts as a stalled sweep.
     */
    private static final double STALL_IMPROVE_EPS = 1e-6;

    // Save throttling: avoid writing every tick while the seeder is actively scanning.
    // Still flush promptly when a *new* eclipse is found.
    private static final int SAVE_INTERVAL_TICKS = 200; // 10 seconds @ 20 TPS
    /**
     * Decremented only on ticks that reach the end of tick(), so paused or idle ticks do not count
     * toward the save interval.
     */
    private static int saveCooldownTicks = 0;
    /**
     * Calls left before debugStatus accepts another message; reset to 20 after each accepted
     * update.
     */
    private static int debugCooldownTicks = 0;
    /**
     * Last message accepted for the HUD, null before the first update or after debug text is
     * switched off; renderHud checks its "waiting (" prefix.
     */
    private static String lastDebugMessage = null;

    /**
     * Most early-return branches call clearRitualSizingIfApplied and tryRestoreVisualsIfDirty, so
     * leaving scan mode puts sizing and visuals back before returning; keep that pairing when
     * adding a guard. At most one stepScan call is made per tick.
     */
    public static void tick(class_310 client) {
        if (client == null) return;
        // Both the player field and the world field must be set before any seeder work or state
        // lookup happens.
        if (client.field_1724 == null || client.field_1687 == null) {
                // Not in a world: ensure no ritual-specific sizing persists.
                clearRitualSizingIfApplied(client);
                tryRestoreVisualsIfDirty();
                debugStatus(client, "inactive (no player/world)");
            return;
        }

        // Checked before any config or state access, so without the finder the seeder never loads
        // or creates seeder state.
        if (!AstrocraftEclipseFinder.isAvailable()) {
                // Astrocraft isn't present at runtime; make sure we don't leave visuals in a forced state.
                clearRitualSizingIfApplied(client);
                tryRestoreVisualsIfDirty();
                debugStatus(client, "inactive (Astrocraft not loaded)");
            return;
        }

        // If the ritual eclipse is active, pause seeder work.
        // Also clear forced ritual sizing state so we never leave visuals at weird sizes.
        try {
            // A throw from the ritual check is swallowed and the tick carries on as if no ritual
            // were active.
            if (EclipseRitualClient.isActive()) {
                clearRitualSizingIfApplied(client);
                tryRestoreVisualsIfDirty();
                debugStatus(client, "paused (ritual active)");
                return;
            }
        } catch (Throwable ignored) {
            // ignore
        }

        PseClientConfig.Data cfg = PseClientConfig.get();
        // A null config is handled the same as a disabled seeder.
        if (cfg == null || !cfg.backgroundSeederEnabled) {
                clearRitualSizingIfApplied(client);
                tryRestoreVisualsIfDirty();
                debugStatus(client, "disabled");
            return;
        }

        // Skip seeder work while a preset build runs.
        if (AstrocraftEclipseLockTask.isPresetBuildActive()) {
                // Unlike the other pause branches, this one leaves ritual sizing as it is and only
                // rebuilds dirty visuals.
                tryRestoreVisualsIfDirty();
                debugStatus(client, "paused (preset build active)");
            return;
        }

        // If any user-triggered search is running, don't compete for time.
        try {
            // If this check throws, the outer catch lets the tick continue rather than pause.
            if (AstrocraftEclipseLockTask.isAnySearchBusy()) {
                clearRitualSizingIfApplied(client);
                    tryRestoreVisualsIfDirty();
                    String why = "search active";
                    try {
                        // The nested try keeps a failed reason lookup from losing the pause
                        // message; e.g. reason "x" gives "external search (x)", and a null reason
                        // gives "external search".
                        if (AstrocraftEclipseLockTask.isExternalSearchBusy()) {
                            String r = AstrocraftEclipseLockTask.getExternalSearchBusyReason();
                            why = "external search" + (r == null ? "" : (" (" + r + ")"));
                        }
                    } catch (Throwable ignored) { }
                    debugStatus(client, "paused (" + why + ")");
                return;
            }
        } catch (Throwable ignored) {
            // If for some reason this fails, proceed rather than hard-disabling the seeder.
        }

        // getWorldKey gives "sp:<seed>", "mp:<server field>" or "unknown", so every world whose
        // key cannot be resolved shares the single "unknown" entry.
        String worldKey = getWorldKey(client);
        if (worldKey == null) {
                clearRitualSizingIfApplied(client);
                tryRestoreVisualsIfDirty();
                debugStatus(client, "paused (world key unknown)");
            return;
        }

        // The returned object is the live entry in seederStateByWorld, so every field written on
        // it below is what the next save writes out.
        PseClientConfig.BackgroundSeederWorldState state = getOrCreateWorldState(cfg, worldKey);

        // Track desired ritual-mode sizing settings.
        state.desiredDiameterScale = clampInt(cfg.ritualAstrocraftDiameterScale, 1, 100_000);
        // These two values form the target profile that settingsMatchTarget compares against and
        // the meta that hits are recorded under; if sync cannot be read, it is assumed enabled.
        try {
                state.sizeSyncEnabled = AstrocraftDiameterScaleSync.isEnabled();
        } catch (Throwable ignored) {
            state.sizeSyncEnabled = true;
        }

        // Negative config values count as 0, which disables the seeder.
        int targetPerKind = Math.max(0, cfg.backgroundSeederTargetPerKind);
        if (targetPerKind == 0) {
                clearRitualSizingIfApplied(client);
                tryRestoreVisualsIfDirty();
                debugStatus(client, "disabled (targetPerKind=0)");
            return;
        }
        // Both kinds must reach the target; e.g. with target 3, solar 3 and lunar 2 keeps scanning
        // lunar.
        if (state.foundSolar >= targetPerKind && state.foundLunar >= targetPerKind) {
                clearRitualSizingIfApplied(client);
                tryRestoreVisualsIfDirty();
                debugStatus(client, "complete (solar=" + state.foundSolar + "/" + targetPerKind + ", lunar=" + state.foundLunar + "/" + targetPerKind + ")");
            return;
        }

        // Pause scanning (and ritual-mode sizing) once the ritual eclipse has been triggered
        // in this world.
        if (state.ritualTriggered) {
                clearRitualSizingIfApplied(client);
                tryRestoreVisualsIfDirty();
                debugStatus(client, "paused (ritual eclipse already triggered)");
            return;
        }

            // If either eclipse override is already on, never do ritual sizing and never do seeding work.
            boolean eclipseTriggered = false;
            // A throw from either override query leaves eclipseTriggered false, so scanning is not
            // blocked by it.
            try {
                eclipseTriggered = EclipseOverrideState.isSolarEnabled() || EclipseOverrideState.isLunarEnabled();
            } catch (Throwable ignored) {
            }
            if (eclipseTriggered) {
                clearRitualSizingIfApplied(client);
                tryRestoreVisualsIfDirty();
                    debugStatus(client, "paused (eclipse already active)");
                return;
            }

        // The AFK threshold is kept within 1 to 3600 seconds before it is turned into ticks.
        int afkSeconds = clampInt(cfg.backgroundSeederAfkSeconds, 1, 3600);
            // This call also updates each player's AFK sample, so it must run every tick for idle
            // time to be measured from real movement.
            AfkStatus afk = computeAfkStatus(client, afkSeconds);
            // secondsUntilAllAfk is the largest remaining time over all players, so one active
            // player keeps allAfk false; with no players the value is -1 and allAfk is false.
            boolean allAfk = afk.anyPlayers && afk.secondsUntilAllAfk == 0;

            // If this world has already found an eclipse, do not keep scanning once players are AFK.
            if (allAfk && (state.foundSolar > 0 || state.foundLunar > 0)) {
            // Once a world has at least one hit, AFK scanning stops, but active settings-match or
            // other-dimension scanning can still go on.
            clearRitualSizingIfApplied(client);
            tryRestoreVisualsIfDirty();
                debugStatus(client, "paused (already found in this world)");
            return;
            }

        // Check whether the current runtime profile matches the target settings.
            boolean settingsMatchTarget = false;
        // Matches only when the current diameter scale and sync flag equal the target and moon
        // de-scaling is off; a null profile or any exception leaves it false.
        try {
            AstrocraftEclipseTimeStore.ProfileMeta cur = AstrocraftEclipseTimeStore.getCurrentRuntimeMeta(client);
            AstrocraftEclipseTimeStore.ProfileMeta target = new AstrocraftEclipseTimeStore.ProfileMeta(state.desiredDiameterScale, false, state.sizeSyncEnabled);
                settingsMatchTarget = cur != null
                    && cur.diameterScale() == target.diameterScale()
                    && cur.moonDeScaling() == target.moonDeScaling()
                    && cur.sizeSyncEnabled() == target.sizeSyncEnabled();
        } catch (Throwable ignored) {
        }

            // Whether the client is currently in the overworld.
            boolean inOverworld = true;
            try {
                // Compares the world's dimension key with class_1937.field_25179, which the
                // existing comments treat as the overworld.
                inOverworld = client.field_1687.method_27983() == class_1937.field_25179;
            } catch (Throwable ignored) {
                // If the dimension can't be determined, assume the overworld.
            }

            // Mode rules:
            // - allAfk: always scan (and ritual sizing applied)
            // - settingsMatchTarget: scan (record results)
            // - otherwise, scan ONLY if players are in a non-overworld dimension (ritual sizing applied)
            boolean hiddenDimensionMode = (!allAfk) && (!inOverworld);
            // Example: an active player in the overworld with mismatched settings makes all three
            // false and the tick goes idle; an active player in another dimension makes
            // hiddenDimensionMode true; all players AFK sets both recordResults and
            // applyRitualSizing.
            boolean recordResults = allAfk || settingsMatchTarget || hiddenDimensionMode;
            // Settings-match mode scans without ritual sizing, because the runtime profile already
            // equals the target.
            boolean applyRitualSizing = allAfk || hiddenDimensionMode;

            // The FPS and AFK values here only feed the idle message and gate nothing.
            if (!recordResults) {
            clearRitualSizingIfApplied(client);
            tryRestoreVisualsIfDirty();

                int fps = safeGetFps(client);
                int minFps = clampInt(cfg.backgroundSeederMinFps, 1, 1000);
                // An FPS of 0 or below means it could not be read and is shown as "fps=?".
                String fpsMsg = (fps <= 0) ? "fps=?" : ("fps=" + fps);
                String afkMsg = (!afk.anyPlayers) ? "afkIn=?" : ("afkIn=" + afk.secondsUntilAllAfk + "s/" + afkSeconds + "s");

                String mode = inOverworld ? "overworld" : "hidden-dimension";
                debugStatus(client, "idle (" + afkMsg + ", " + fpsMsg + ", minFps=" + minFps + ", mode=" + mode + ") "
                    + "progress(solar=" + state.foundSolar + "/" + targetPerKind + ", lunar=" + state.foundLunar + "/" + targetPerKind + ")");
            return;
        }

            // Enter ritual sizing only when we're allowed to scan in this dimension context.
            if (applyRitualSizing) {
                // Safe to call every tick: it does nothing once sizing is applied, so the
                // overrides captured on the first call are kept.
                applyRitualSizingIfNeeded(client, state.desiredDiameterScale);
            } else {
                clearRitualSizingIfApplied(client);
            }

            // In active modes stepScan rebuilds after each sample, so visuals left dirty by
            // earlier AFK sampling are rebuilt here first.
            if (!allAfk) {
            tryRestoreVisualsIfDirty();
            }

            // FPS gate: if players are actively on the server, only do intense seeding work when FPS is high enough.
            if (!allAfk) {
            int fps = safeGetFps(client);
            int minFps = clampInt(cfg.backgroundSeederMinFps, 1, 1000);
            // An unreadable FPS (0) does not block; e.g. with minFps 30, fps 25 pauses but fps 0
            // goes on.
            if (fps > 0 && fps < minFps) {
                String afkMsg = afk.anyPlayers ? ("afkIn=" + afk.secondsUntilAllAfk + "s/" + afkSeconds + "s") : "afkIn=?";
                tryRestoreVisualsIfDirty();
                debugStatus(client, "paused (fps=" + fps + " < minFps=" + minFps + ", " + afkMsg + ") "
                    + "progress(solar=" + state.foundSolar + "/" + targetPerKind + ", lunar=" + state.foundLunar + "/" + targetPerKind + ")");
                return;
                }

            // In settings-match or hidden-dimension mode (not "allAfk"), we still want to scan promptly,
            // but do so sparsely so we don't hitch players while they're actively playing.
            if (activeMatchSampleCooldownTicks > 0) {
                // Not decremented in all-AFK mode; it counts down only on ticks that reach this
                // point in an active mode.
                activeMatchSampleCooldownTicks--;
                String afkMsg = afk.anyPlayers ? ("afkIn=" + afk.secondsUntilAllAfk + "s/" + afkSeconds + "s") : "afkIn=?";
                tryRestoreVisualsIfDirty();
                    debugStatus(client, "active-scan (settings match, throttle=" + activeMatchSampleCooldownTicks + "t, " + afkMsg + ") "
                            + "progress(solar=" + state.foundSolar + "/" + targetPerKind + ", lunar=" + state.foundLunar + "/" + targetPerKind + ")");
                return;
                }
                // Reset after a sample is allowed, so active modes skip five ticks and sample on
                // the sixth; e.g. cooldown 5 counts 4, 3, 2, 1, 0 on skipped ticks, then samples.
                activeMatchSampleCooldownTicks = ACTIVE_MATCH_SAMPLE_INTERVAL_TICKS;
            }

        // Scan solar until its target is met, then lunar.
        AstrocraftEclipseFinder.Kind kind;
        // Solar always comes first; lunar is scanned only after solar reaches the target.
        if (state.foundSolar < targetPerKind) {
            kind = AstrocraftEclipseFinder.Kind.SOLAR;
        } else {
            kind = AstrocraftEclipseFinder.Kind.LUNAR;
        }

        // Cursors are split by kind and by ritual sizing, so samples taken at different sizes
        // never share sweep progress; settings-match mode uses the normal cursors. Null is
        // returned only for a null state.
        PseClientConfig.BackgroundSeederWorldState.ScanCursor cursor = getCursor(state, kind, applyRitualSizing);
        if (cursor == null) return;

            // AFK sampling leaves visuals dirty for a later rebuild; active sampling rebuilds
            // after every sample.
            boolean restoreVisuals = !allAfk;
            boolean foundThisTick = stepScan(client, state, kind, recordResults, cursor, restoreVisuals);

            // Best-effort marker of recent seeding activity.
            try {
                // Read by isSeedingActive to report recent activity.
                lastSeedingActivityMillis = System.currentTimeMillis();
            } catch (Throwable ignored) {
            }

            if (allAfk) {
                debugStatus(client, "AFK scan (" + kind + ") "
                        + "cur=" + fmtStrength(cursor.lastSampleStrength) + "@" + fmtTime9(cursor.lastSampleTime) + ", "
                        + "best=" + fmtStrength(cursor.bestStrength) + "@" + fmtTime9(cursor.bestTime) + ", "
                        + "step=" + cursor.index + "/" + Math.max(1, cursor.totalSteps) + ", "
                        + "windowY=" + fmt3(cursor.halfWindowYears) + ", stepY=" + fmt3(cursor.stepYears) + ", "
                        + "progress(solar=" + state.foundSolar + "/" + targetPerKind + ", lunar=" + state.foundLunar + "/" + targetPerKind + ")");
            } else {
                String afkMsg = afk.anyPlayers ? ("afkIn=" + afk.secondsUntilAllAfk + "s/" + afkSeconds + "s") : "afkIn=?";
                String modeLabel = hiddenDimensionMode ? "hidden-dimension" : "settings-match";
                    debugStatus(client, "active-scan (" + modeLabel + ", " + afkMsg + ") "
                            + "cur=" + fmtStrength(cursor.lastSampleStrength) + "@" + fmtTime9(cursor.lastSampleTime) + ", "
                            + "best=" + fmtStrength(cursor.bestStrength) + "@" + fmtTime9(cursor.bestTime) + ", "
                            + "step=" + cursor.index + "/" + Math.max(1, cursor.totalSteps) + ", "
                            + "windowY=" + fmt3(cursor.halfWindowYears) + ", stepY=" + fmt3(cursor.stepYears) + ", "
                            + "progress(solar=" + state.foundSolar + "/" + targetPerKind + ", lunar=" + state.foundLunar + "/" + targetPerKind + ")");
            }

            // Persist any state changes (dirty flag) with throttling.
            seederStateDirty = true;
            // A new hit saves at once and restarts the cooldown; otherwise a save runs each time
            // the cooldown reaches zero, about every SAVE_INTERVAL_TICKS scanning ticks.
            // saveSeederState returns early when nothing is dirty.
            if (foundThisTick) {
                try {
                    saveSeederState(cfg);
                } catch (Throwable ignored) {
                }
                saveCooldownTicks = SAVE_INTERVAL_TICKS;
            } else {
                if (saveCooldownTicks > 0) {
                    saveCooldownTicks--;
                } else {
                    saveCooldownTicks = SAVE_INTERVAL_TICKS;
                    try {
                        saveSeederState(cfg);
                    } catch (Throwable ignored) {
                    }
                }
            }
    }

    /**
     * Undoes ritual sizing and rebuilds visuals, then clears the runtime moon de-scaling override
     * before re-applying the client config to the runtime, and finally resets the renderer's moon
     * detection. The loaded seeder state map and AFK samples are kept.
     */
    public static void onWorldChanged(class_310 client) {
        clearRitualSizingIfApplied(client);
        tryRestoreVisualsIfDirty();

        // Clear the runtime moon de-scaling override so detection starts fresh.
        try {
            com.ixvitor.plaguedsuneclipse.client.config.PseClientConfig.clearRuntimeMoonDeScalingOverride();
        } catch (Throwable ignored) {
        }

        try {
            PseClientConfig.applyToRuntime();
        } catch (Throwable ignored) {
        }

        // Runs last, after the override is cleared and the config re-applied.
        resetMoonDescalingDetectionState();
    }

    /**
     * Marks the ritual eclipse as triggered for the current world and persists it into the
     * seeder state, so future seeder ticks pause scanning and clear ritual diameter scaling
     * for that world.
     */
    public static void onRitualTriggered(class_310 client) {
        // Needs a loaded world, since the world key comes from the current session.
        if (client == null || client.field_1687 == null) return;

        PseClientConfig.Data cfg;
        try {
            cfg = PseClientConfig.get();
        } catch (Throwable ignored) {
            // If the config cannot be read, the trigger is not recorded.
            return;
        }

        String worldKey = getWorldKey(client);
        if (worldKey == null) return;

        PseClientConfig.BackgroundSeederWorldState state = getOrCreateWorldState(cfg, worldKey);
        // Only the first trigger per world marks the state dirty and saves; later calls do
        // nothing.
        if (state.ritualTriggered) return;

        state.ritualTriggered = true;
        seederStateDirty = true;
        try {
            // Saved at once, outside the tick's save throttling, so the pause survives a restart.
            saveSeederState(cfg);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks up a static no-argument method on the renderer class by name and calls it with a null
     * receiver; setAccessible lets it reach a non-public method. If the class or method is absent,
     * the exception is swallowed and nothing happens.
     */
    private static void resetMoonDescalingDetectionState() {
        // Reset via reflection (avoids direct dependency on Mixin class).
        try {
            Class<?> cls = Class.forName("mod.lwhrvw.astrocraft.planets.PlanetRenderer");
            java.lang.reflect.Method method = cls.getDeclaredMethod("resetMoonDescalingDetection");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Ticks skipped between samples in active (not all-AFK) scan modes.
     */
    private static final int ACTIVE_MATCH_SAMPLE_INTERVAL_TICKS = 5;
    /**
     * One counter is shared by all worlds and kinds and is not reset on world change.
     */
    private static int activeMatchSampleCooldownTicks = 0;

    // Best-effort marker of when the seeder last did scanning work.
    private static volatile long lastSeedingActivityMillis = 0L;

    /**
     * Set by stepScan when it samples without rebuilding; cleared before the rebuild is tried, so
     * a failing rebuild is not retried every tick.
     */
    private static boolean visualsDirty = false; // if true, scanning changed visuals and caches should be restored when idle

    // --- Simple in-game debug overlay (Seeder status) ---
    private static List<class_5481> hudWrappedLines = null;
    /**
     * Width the cached lines were wrapped to; a change forces a rewrap.
     */
    private static int hudMaxWidth = 0;
    /**
     * System.nanoTime of the last accepted debug update; renderHud uses the gap since then to
     * detect that ticks have stopped.
     */
    private static long lastDebugUpdateNanos = 0L;

    /**
     * Does nothing unless an earlier sample changed visuals without a rebuild.
     */
    private static void tryRestoreVisualsIfDirty() {
        if (!visualsDirty) return;
        visualsDirty = false;
        try {
            // Prefer the hard rebuild; fall back to a normal rebuild.
            AstrocraftEclipseFinder.forceHardRebuild();
        } catch (Throwable ignored) {
            try {
                AstrocraftEclipseFinder.forceRebuild();
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * True if the background seeder has done work within the last 1.5 seconds.
     */
    public static boolean isSeedingActive() {
        // 0 means no scan has happened yet; e.g. a last activity 1,200 ms ago returns true, and
        // 1,600 ms ago returns false.
        long last = lastSeedingActivityMillis;
        if (last <= 0L) return false;
        try {
            long now = System.currentTimeMillis();
            return (now - last) <= 1500L;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Renders the seeder debug overlay when enabled.
     */
    public static void renderHud(class_332 context, float tickDelta) {
        if (context == null) return;

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1772 == null) return;

            // The overlay and its stalled-tick check run only while debug text is enabled.
            if (!PseDebugText.enabled()) return;

            // Like tick(), both the player and the world fields must be set.
            if (client.field_1724 == null || client.field_1687 == null) return;

            // If the tick loop stops running (client paused/unfocused), update the debug text immediately.
            try {
            long now = System.nanoTime();
            // While ticks run, debugStatus is normally called each tick and accepts an update
            // every 20 calls, so more than 1.25 s without an update suggests the tick loop has
            // stopped.
            boolean tickSeemsStopped = (lastDebugUpdateNanos > 0L) && ((now - lastDebugUpdateNanos) > 1_250_000_000L); // >1.25s
            boolean unfocused = false;
            try {
                unfocused = !client.method_1569();
            } catch (Throwable ignored) {
            }

            boolean paused = false;
            try {
                // Best-effort: if the game considers itself paused, ticks may stop.
                paused = client.method_1493();
            } catch (Throwable ignored) {
            }

            // Both conditions are needed: a stale update alone, or a pause or focus loss alone,
            // keeps the current message.
            if (tickSeemsStopped && (paused || unfocused)) {
                // Falls back to 60 s if the config cannot be read; the value is kept at 1 or more
                // but has no upper limit here.
                int afkSeconds = 60;
                try {
                    afkSeconds = Math.max(1, PseClientConfig.get().backgroundSeederAfkSeconds);
                } catch (Throwable ignored) {
                }

                // This updates the same AFK samples that tick() uses, so idle time keeps being
                // tracked while ticks are stopped.
                AfkStatus afk = computeAfkStatus(client, afkSeconds);
                String afkMsg = afk.anyPlayers ? ("afkIn=" + afk.secondsUntilAllAfk + "s/" + afkSeconds + "s") : "afkIn=?";
                String why = (paused && unfocused) ? "paused+unfocused" : (paused ? "paused" : "unfocused");

                // Only overwrite if we previously had a normal status message.
                String prev = lastDebugMessage;
                // Does not overwrite an existing "waiting (" message; debugStatus still applies
                // its own throttling.
                if (prev == null || !prev.startsWith("waiting (")) {
                    debugStatus(client, "waiting (" + why + "), " + afkMsg);
                }
            }
        } catch (Throwable ignored) {
        }

        // Nothing is drawn until debugStatus has produced wrapped lines.
        if (hudWrappedLines == null || hudWrappedLines.isEmpty()) return;

        context.method_51421();
        int height = context.method_51443();
        int x = 4;
        int y = 4;
        // One pixel of spacing is added to the font's line height.
        int lineHeight = client.field_1772.field_2000 + 1;

        // Example: height 240 and lineHeight 10 give (240 - 4 - 4) / 10 = 23 lines; at least one
        // line is drawn even on tiny screens.
        int maxLines = Math.max(1, (height - y - 4) / lineHeight);

        int lines = Math.min(maxLines, hudWrappedLines.size());
        for (int i = 0; i < lines; i++) {
            // Lines are drawn from the top-left corner at x = 4 in white (0xFFFFFF); extra lines
            // beyond maxLines are cut off.
            context.method_35720(client.field_1772, hudWrappedLines.get(i), x, y + i * lineHeight, 0xFFFFFF);
        }
    }

    /**
     * If the seeder HUD is drawn/wrapped for this {@code client} instance, pixel height of the debug panel.
     */
    public static int getHudOccupiedHeightPixels(class_310 client) {
        // Counts all wrapped lines, not the clipped count renderHud actually draws, so the value
        // can exceed the drawn panel on short screens.
        if (client == null || client.field_1772 == null) return 0;
        if (!PseDebugText.enabled()) return 0;
        if (hudWrappedLines == null || hudWrappedLines.isEmpty()) return 0;
        int lineHeight = client.field_1772.field_2000 + 1;
        return hudWrappedLines.size() * lineHeight;
    }

    /**
     * Trace: after an accepted update the cooldown is 20; the next 19 calls decrement it and
     * return whatever the message; the 20th call reaches 0 and is accepted. The very first call,
     * at cooldown 0, is accepted at once.
     */
    private static void debugStatus(class_310 client, String msg) {
        // Debug UI, updated at most once per second.
        if (client == null || client.field_1724 == null) return;
        // Resetting here makes re-enabling debug text show a message on the next call.
        if (!PseDebugText.enabled()) {
            // Clear once so toggling off removes it immediately.
            debugCooldownTicks = 0;
            lastDebugMessage = null;
            hudWrappedLines = null;
            return;
        }
        if (debugCooldownTicks > 0) {
            debugCooldownTicks--;
        }

        // A null message is shown as empty text.
        String message = (msg == null) ? "" : msg;

        boolean changed = (lastDebugMessage == null) || !lastDebugMessage.equals(message);
        boolean heartbeat = (debugCooldownTicks <= 0);
        if (!changed && !heartbeat) return;
        if (changed && debugCooldownTicks > 0 && !heartbeat) {
            // Wait until the heartbeat to avoid spamming rapid minor changes.
            return;
        }

        lastDebugMessage = message;
        debugCooldownTicks = 20;

        try {
            lastDebugUpdateNanos = System.nanoTime();
        } catch (Throwable ignored) {
        }

        try {
            String full = "Seeder: " + message;

            // Wraps to the window width reported by method_22683().method_4486(), less 8 px, with
            // at least 80 px; e.g. width 320 gives 312.
            int width = (class_310.method_1551() == null) ? 0 : class_310.method_1551().method_22683().method_4486();
            int maxWidth = Math.max(80, width - 8);

            // Rewraps only on first use, a width change or new text; a heartbeat with the same
            // text reuses the cached lines.
            if (hudWrappedLines == null || hudMaxWidth != maxWidth || changed) {
                hudMaxWidth = maxWidth;
                hudWrappedLines = class_310.method_1551().field_1772.method_1728(class_2561.method_43470(full), maxWidth);
            }
        } catch (Throwable ignored) {
            // Fallback: single unwrapped line.
            hudWrappedLines = List.of(class_5481.method_30747("Seeder: " + message, class_2583.field_24360));
        }
    }

    /**
     * Returns 0 when FPS cannot be read; callers treat 0 as unknown.
     */
    private static int safeGetFps(class_310 client) {
        if (client == null) return 0;
        try {
            return client.method_47599();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * NaN or infinite values print as "?"; the -1.0 sentinel prints as "-1.000000".
     */
    private static String fmtStrength(double value) {
        if (!Double.isFinite(value)) return "?";
        return fmt6(value);
    }

    private static String fmt6(double value) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the user's locale.
        return String.format(java.util.Locale.ROOT, "%.6f", value);
    }

    private static String fmtTime9(double value) {
        if (!Double.isFinite(value)) return "?";
        return String.format(java.util.Locale.ROOT, "%.9f", value);
    }

    private static String fmt3(double value) {
        return String.format(java.util.Locale.ROOT, "%.3f", value);
    }

    /**
     * Non-finite input becomes 0.0, so a NaN config value does not leak into comparisons.
     */
    private static double clamp01(double v) {
        if (!Double.isFinite(v)) return 0.0;
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }

    /**
     * Falls back to 0.999999 if the common config cannot be read; the result always lies in [0,
     * 1].
     */
    private static double getRitualTotalityThreshold() {
        double v;
        try {
            v = PseCommonConfig.get().ritualTotalityThreshold;
        } catch (Throwable ignored) {
            v = 0.999999;
        }
        return clamp01(v);
    }

    // Default seeder state file name inside the mod config folder.
    private static final String DEFAULT_SEEDER_STATE_FILE = "seederstate.json";

    /**
     * serializeSpecialFloatingPointValues lets NaN or infinite doubles, such as a cursor's last
     * non-finite sample strength, be written; Gson rejects them by default.
     */
    private static final com.google.gson.Gson STATE_GSON =
            new com.google.gson.GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();

    /** Map<worldKey, worldState> */
    private static java.util.HashMap<String, PseClientConfig.BackgroundSeederWorldState> seederStateByWorld = null;
    /**
     * Set by new world entries, migration, ritual triggers and every scanning tick; cleared only
     * after a save fully succeeds.
     */
    private static boolean seederStateDirty = false;

    private static String getSeederStateFileName(PseClientConfig.Data cfg) {
        // A blank or missing setting uses the default name.
        if (cfg == null || cfg.backgroundSeederStateFile == null || cfg.backgroundSeederStateFile.isBlank()) {
            return DEFAULT_SEEDER_STATE_FILE;
        }

        // If the namespaced filename is stored, map it to the un-namespaced default.
        if ("plaguedsuneclipse.seederstate.json".equals(cfg.backgroundSeederStateFile)) {
            // The stored namespaced name is mapped to the default name before the path is
            // resolved.
            return DEFAULT_SEEDER_STATE_FILE;
        }

        return cfg.backgroundSeederStateFile;
    }

    private static java.nio.file.Path getSeederStatePath(PseClientConfig.Data cfg) {
        String fileName = getSeederStateFileName(cfg);

        // The namespaced name is passed as the second argument of resolveInModConfigDir alongside
        // the chosen file name.
        return com.ixvitor.plaguedsuneclipse.config.PseConfigPaths.resolveInModConfigDir(
                fileName,
                "plaguedsuneclipse.seederstate.json"
        );
    }

    /**
     * Loads once per session; later calls return at once, so the config only affects the path on
     * the first load. Order: the state file, then legacy migration, then an empty map.
     */
    private static void ensureSeederStateLoaded(PseClientConfig.Data cfg) {
        if (seederStateByWorld != null) return;

        java.nio.file.Path statePath = getSeederStatePath(cfg);
        java.util.HashMap<String, PseClientConfig.BackgroundSeederWorldState> loaded = null;

        if (java.nio.file.Files.isRegularFile(statePath)) {
            try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(statePath)) {
                java.lang.reflect.Type t = new com.google.gson.reflect.TypeToken<java.util.HashMap<String, PseClientConfig.BackgroundSeederWorldState>>() {
                }.getType();
                // A parse error is swallowed; Gson returns null for empty input, so both cases
                // fall through to migration.
                loaded = STATE_GSON.fromJson(reader, t);
            } catch (Throwable ignored) {
            }
        }

        // One-time migration from older installs where seeder state lived inside client.json.
        if (loaded == null) {
            // Tried whenever the state file is missing, unreadable or empty.
            loaded = tryMigrateLegacySeederStateFromClientConfig();
        }

        if (loaded == null) {
            loaded = new java.util.HashMap<>();
        }

        seederStateByWorld = loaded;
    }

    /**
     * Reads the "backgroundSeederWorldStates" object out of client.json; the client file is left
     * unchanged and only the returned map is kept.
     */
    private static java.util.HashMap<String, PseClientConfig.BackgroundSeederWorldState> tryMigrateLegacySeederStateFromClientConfig() {
        java.nio.file.Path clientCfgPath = com.ixvitor.plaguedsuneclipse.config.PseConfigPaths.resolveInModConfigDir(
                "client.json",
                "plaguedsuneclipse.client.json"
        );

        if (!java.nio.file.Files.isRegularFile(clientCfgPath)) return null;

        try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(clientCfgPath)) {
            com.google.gson.JsonElement root = com.google.gson.JsonParser.parseReader(reader);
            // Any root that is not a JSON object, such as an array or null, yields no migration.
            if (!(root instanceof com.google.gson.JsonObject rootObj)) return null;

            com.google.gson.JsonElement legacy = rootObj.get("backgroundSeederWorldStates");
            if (legacy == null || !legacy.isJsonObject()) return null;

            java.lang.reflect.Type t = new com.google.gson.reflect.TypeToken<java.util.HashMap<String, PseClientConfig.BackgroundSeederWorldState>>() {
            }.getType();
            java.util.HashMap<String, PseClientConfig.BackgroundSeederWorldState> migrated = STATE_GSON.fromJson(legacy, t);
            // An empty legacy map returns null, so the caller creates a fresh empty map and marks
            // nothing dirty.
            if (migrated == null || migrated.isEmpty()) return null;

            // Persist to the new file on next flush.
            seederStateDirty = true;
            // The dirty flag set above makes the next save write the migrated data to the new
            // file.
            return migrated;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Writes the whole map to a sibling .tmp file and moves it over the target, atomically when
     * the file system allows. Any failure leaves seederStateDirty set, so the write is tried again
     * at the next save point.
     */
    private static void saveSeederState(PseClientConfig.Data cfg) {
        if (!seederStateDirty || seederStateByWorld == null) return;

        java.nio.file.Path path = getSeederStatePath(cfg);
        try {
            java.nio.file.Files.createDirectories(path.getParent());
            // e.g. seederstate.json is first written as seederstate.json.tmp next to it.
            java.nio.file.Path tmpPath = path.resolveSibling(path.getFileName() + ".tmp");

            try (java.io.Writer writer = java.nio.file.Files.newBufferedWriter(tmpPath)) {
                STATE_GSON.toJson(seederStateByWorld, writer);
            }

            try {
                java.nio.file.Files.move(tmpPath, path, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException ignored) {
                // Fallback for file systems without atomic moves; the replace is then not atomic.
                java.nio.file.Files.move(tmpPath, path, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }

            seederStateDirty = false;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Triggers the lazy load, so the map is non-null from this point on.
     */
    private static PseClientConfig.BackgroundSeederWorldState getOrCreateWorldState(PseClientConfig.Data cfg, String worldKey) {
        ensureSeederStateLoaded(cfg);

        PseClientConfig.BackgroundSeederWorldState ws = seederStateByWorld.get(worldKey);
        if (ws == null) {
            ws = new PseClientConfig.BackgroundSeederWorldState();
            seederStateByWorld.put(worldKey, ws);
            // A new entry marks state dirty so it is written even before any sample is taken.
            seederStateDirty = true;
        }
        return ws;
    }

    /**
     * Returns ritualSolar or ritualLunar when rescaled, otherwise normalSolar or normalLunar,
     * creating each on first use inside the state so cursor progress is saved with it.
     */
    private static PseClientConfig.BackgroundSeederWorldState.ScanCursor getCursor(PseClientConfig.BackgroundSeederWorldState ws, AstrocraftEclipseFinder.Kind kind, boolean rescaled) {
        if (ws == null) return null;
        if (rescaled) {
            if (kind == AstrocraftEclipseFinder.Kind.SOLAR) {
                if (ws.ritualSolar == null) ws.ritualSolar = new PseClientConfig.BackgroundSeederWorldState.ScanCursor();
                return ws.ritualSolar;
            }
            if (ws.ritualLunar == null) ws.ritualLunar = new PseClientConfig.BackgroundSeederWorldState.ScanCursor();
            return ws.ritualLunar;
        }

        if (kind == AstrocraftEclipseFinder.Kind.SOLAR) {
            if (ws.normalSolar == null) ws.normalSolar = new PseClientConfig.BackgroundSeederWorldState.ScanCursor();
            return ws.normalSolar;
        }
        if (ws.normalLunar == null) ws.normalLunar = new PseClientConfig.BackgroundSeederWorldState.ScanCursor();
        return ws.normalLunar;
    }

    /**
     * Initial step between samples, in planet-years.
     */
    private static final double SWEEP_STEP_YEARS = 0.01;
    /**
     * Initial half-window: a fresh sweep covers ±2 years at step 0.01, about 400 steps.
     */
    private static final double SWEEP_WINDOW_YEARS = 2.0;

    /**
     * One "tick" of incremental scanning: evaluates a single scan point and updates the cursor.
     *
     * @return true if a new eclipse max was recorded for this settings profile.
     */
    private static boolean stepScan(
            class_310 client,
            PseClientConfig.BackgroundSeederWorldState ws,
            AstrocraftEclipseFinder.Kind kind,
            boolean recordResults,
            PseClientConfig.BackgroundSeederWorldState.ScanCursor c,
            boolean restoreVisuals
    ) {
        // Returns false without touching the cursor when any input is missing.
        if (client == null || client.field_1687 == null || ws == null || c == null) return false;

        // If the current planet time cannot be read, no sample is taken and the cursor is
        // unchanged.
        AstrocraftEclipseFinder.Result now = AstrocraftEclipseFinder.getCurrentPlanetTime();
        if (!now.ok()) return false;

        // A cursor that is new or was reset after a hit starts a full-size sweep centred on the
        // current locked planet time.
        if (!c.initialized) {
            c.initialized = true;
            c.centerTime = now.lockedTime();
            c.halfWindowYears = SWEEP_WINDOW_YEARS;
            c.stepYears = SWEEP_STEP_YEARS;
            c.index = 0;
            // The index runs from 0 up to totalSteps inclusive, since a sweep ends only when index
            // exceeds totalSteps, so each sweep takes totalSteps + 1 samples.
            c.totalSteps = Math.max(1, (int) Math.ceil((c.halfWindowYears * 2.0) / c.stepYears));
            c.bestTime = c.centerTime;
            // The -1.0 sentinel sits below any non-negative strength, so the first such sample
            // becomes the best.
            c.bestStrength = -1.0;

            c.lastSweepBestStrength = -1.0;
            c.noImproveSweeps = 0;
            c.sweepParity = 0;
        }

        // Recomputed below whenever a completed sweep changes the centre or the window.
        double start = c.centerTime - c.halfWindowYears;

        // If the sweep completed, decide what to do next.
        if (c.index > c.totalSteps) {
            // Alternate sample offset parity every completed sweep.
            // This avoids persistently missing a narrow sliver between fixed sample points.
            c.sweepParity++;

        // Read fresh on each completed sweep, so a config change takes effect at the next sweep
        // boundary.
        double threshold = getRitualTotalityThreshold();

        boolean advancedDueToStall = false;

            // Counts as improved when the best is finite and either the previous sweep's best is
            // not finite or it is beaten by more than STALL_IMPROVE_EPS.
            boolean improved = Double.isFinite(c.bestStrength)
                && (!Double.isFinite(c.lastSweepBestStrength) || (c.bestStrength > c.lastSweepBestStrength + STALL_IMPROVE_EPS));

            if (!improved) {
            c.noImproveSweeps++;
                } else {
            c.noImproveSweeps = 0;
            }
        // The best is carried over between sweeps rather than reset, so it can only grow until a
        // stall advance or a hit.
        c.lastSweepBestStrength = c.bestStrength;

        // If improvement stalls while we're below threshold, roll forward 2 planet-years.
            if (c.noImproveSweeps >= 2 && Double.isFinite(c.bestStrength) && (c.bestStrength + 1e-12) < threshold) {
            // Example: best 0.6 against threshold 0.999999 after two stalled sweeps moves the
            // centre 2 years ahead, resets the window to ±2 at step 0.01 and clears the best.
            c.centerTime += STALL_ADVANCE_YEARS;
            c.bestTime = c.centerTime;
            c.bestStrength = -1.0;

            c.halfWindowYears = SWEEP_WINDOW_YEARS;
            c.stepYears = SWEEP_STEP_YEARS;
            c.index = 0;
            c.totalSteps = Math.max(1, (int) Math.ceil((c.halfWindowYears * 2.0) / c.stepYears));
            start = c.centerTime - c.halfWindowYears;

            c.lastSweepBestStrength = -1.0;
            c.noImproveSweeps = 0;
            advancedDueToStall = true;
        }

            // Otherwise the next sweep is centred on the best time found so far.
            if (!advancedDueToStall) {
                // Converge using the best time found so far.
                c.centerTime = c.bestTime;

                // Adaptive zoom for weak signals: expand + coarsen until something shows up.
                if (c.bestStrength < 0.25) {
                    // A weak signal widens and coarsens the sweep; e.g. window 2 becomes 3 and
                    // step 0.01 becomes 0.0125, capped at 24 years and 0.02.
                    c.halfWindowYears = Math.min(24.0, c.halfWindowYears * 1.5);
                    c.stepYears = Math.min(0.02, c.stepYears * 1.25);
                } else {
                    // A strong signal narrows the sweep, using the old step for the floor: window
                    // 2 with step 0.01 becomes max(0.1, 1.0) = 1.0, then step becomes 0.005, with
                    // a minimum of 0.0005.
                    c.halfWindowYears = Math.max(c.stepYears * 10.0, c.halfWindowYears * 0.5);
                    c.stepYears = Math.max(0.0005, c.stepYears * 0.5);
                }

                c.index = 0;
                // e.g. window 1.0 and step 0.005 give ceil(2.0 / 0.005), again about 400 steps.
                c.totalSteps = Math.max(1, (int) Math.ceil((c.halfWindowYears * 2.0) / c.stepYears));
                start = c.centerTime - c.halfWindowYears;
            }
        }

            // Odd-numbered sweeps shift every sample by half a step; e.g. with step 0.01 they
            // sample start + 0.005, start + 0.015, and so on.
            double parityOffset = ((c.sweepParity & 1) == 0) ? 0.0 : (c.stepYears * 0.5);
            double time = start + parityOffset + (c.index * c.stepYears);
        double strength = AstrocraftEclipseFinder.evaluateStrength(kind, time);

        // Stored even when non-finite so the HUD can show the latest attempt, which then prints as
        // "?".
        c.lastSampleTime = time;
        c.lastSampleStrength = strength;

        // A non-finite sample does not advance the index, so the same time is tried again on the
        // next call.
        if (!Double.isFinite(strength)) {
            return false;
        }

        // The index advances only after a usable sample.
        c.index++;

        // Only a strictly greater strength replaces the best, so among equal strengths the
        // earliest sample's time is kept.
        if (Double.isFinite(strength) && strength > c.bestStrength) {
            c.bestStrength = strength;
            c.bestTime = time;
        }

        // Rebuild visuals after each sample when restoring, otherwise mark them dirty for later.
        if (restoreVisuals) {
            // Active-mode sampling rebuilds at once, trying the hard rebuild and falling back to
            // the normal rebuild.
            try {
                AstrocraftEclipseFinder.forceHardRebuild();
            } catch (Throwable ignored) {
                try {
                    AstrocraftEclipseFinder.forceRebuild();
                } catch (Throwable ignored2) {
                }
            }
        } else {
            // AFK sampling defers the rebuild until tryRestoreVisualsIfDirty runs on a later
            // non-scanning or active tick.
            visualsDirty = true;
        }

        // If we are not permitted to record results, keep scanning but never persist into this world's seeder state.
        if (!recordResults) return false;

        // If the best strength has reached the threshold, record.
        double threshold = getRitualTotalityThreshold();
            // The 1e-12 margin lets a best just under the threshold through rounding count as a
            // hit; e.g. 0.9999989999999995 meets 0.999999.
            if ((c.bestStrength + 1e-12) >= threshold) {
            // Recorded under the target profile with moon de-scaling off, the same profile
            // settingsMatchTarget compares against.
            AstrocraftEclipseTimeStore.ProfileMeta meta = new AstrocraftEclipseTimeStore.ProfileMeta(
                    ws.desiredDiameterScale,
                    false,
                    ws.sizeSyncEnabled
            );

            try {
                // A failed record is swallowed, but the found counter below still increases.
                AstrocraftEclipseTimeStore.recordSuccessForMeta(meta, kind, c.bestTime, c.bestStrength);
            } catch (Throwable ignored) {
            }

                // These counters decide the kind scanned next and when the world is complete.
                if (kind == AstrocraftEclipseFinder.Kind.SOLAR) {
                    ws.foundSolar++;
                } else {
                    ws.foundLunar++;
            }

            // Reset cursor so it can keep finding more later.
                c.initialized = false;
                // With initialized cleared, the next call sets up a fresh full-size sweep around
                // the then-current planet time.
                c.index = 0;
                c.totalSteps = 0;

            return true;
        }

        return false;
    }

    /**
     * Returns ticks left before a player counts as AFK, within 0 to afkTicks. A null player or
     * unreadable id gives Integer.MAX_VALUE, which keeps computeAfkStatus from ever reporting
     * everyone AFK. Example: afkTicks 1200 and 45.3 s idle give 906 idle ticks and 294 remaining.
     */
    private static int playerRemainingAfkTicks(class_1657 player, int afkTicks) {
        if (player == null) return Integer.MAX_VALUE;

        UUID id;
        try {
            id = player.method_5667();
        } catch (Throwable ignored) {
            return Integer.MAX_VALUE;
        }

        AfkSample s = afkSamples.get(id);
        if (s == null) {
            s = new AfkSample();
            afkSamples.put(id, s);
            // The first sighting stores the current pose and time as the last active point.
            s.lastPos = player.method_19538();
            s.lastYaw = player.method_36454();
            s.lastPitch = player.method_36455();
            try {
                s.lastActiveNanos = System.nanoTime();
            } catch (Throwable ignored) {
                s.lastActiveNanos = 0L;
            }
            // Newly seen/tracked players are treated as active at 0 idle time.
            return afkTicks;
        }

        long now;
        try {
            now = System.nanoTime();
        } catch (Throwable ignored) {
            now = 0L;
        }

        class_243 pos = player.method_19538();
        float yaw = player.method_36454();
        float pitch = player.method_36455();

        boolean moved = false;
        try {
            if (s.lastPos != null) {
                double distSq = s.lastPos.method_1025(pos);
                // Compares squared distance with 0.05 squared, avoiding a square root.
                moved = distSq > (0.05 * 0.05);
            }
        } catch (Throwable ignored) {
        }

        // Yaw and pitch are compared as raw differences; more than 2 degrees on either counts as
        // activity.
        boolean rotated = Math.abs(yaw - s.lastYaw) > 2.0f || Math.abs(pitch - s.lastPitch) > 2.0f;

        if (moved || rotated) {
            // Reset idle time.
            s.lastActiveNanos = now;
            // The stored pose changes only on activity, so slow drift builds up from the last
            // active point until it passes the threshold.
            s.lastPos = pos;
            s.lastYaw = yaw;
            s.lastPitch = pitch;
            return afkTicks;
        }

        // No movement/rotation detected.
        long last = s.lastActiveNanos;
        // A zero timestamp from a failed clock read reports the full time remaining instead of a
        // false AFK.
        if (last <= 0L || now <= 0L) {
            // No usable timestamps: report the full AFK time remaining.
            return afkTicks;
        }

        double inactiveSeconds = (now - last) / 1_000_000_000.0;
        int inactiveTicks = (int) Math.floor(inactiveSeconds * 20.0);
        int remaining = afkTicks - inactiveTicks;
        // Results are clamped into [0, afkTicks]; e.g. 1300 idle ticks with afkTicks 1200 gives 0.
        if (remaining < 0) return 0;
        if (remaining > afkTicks) return afkTicks;
        return remaining;
    }

    /**
     * Summary returned by computeAfkStatus and read by tick() and renderHud.
     */
    @Environment(EnvType.CLIENT)
    private static final class AfkStatus {
        boolean anyPlayers;
        int secondsUntilAllAfk; // -1 if no players
    }

    /**
     * Takes the maximum remaining ticks over all players in the world and turns it into whole
     * seconds, rounded up. Example: players at 0 and 294 ticks give ceil(294 / 20) = 15 s.
     */
    private static AfkStatus computeAfkStatus(class_310 client, int afkSeconds) {
        AfkStatus out = new AfkStatus();
        if (client == null || client.field_1687 == null) {
            out.anyPlayers = false;
            out.secondsUntilAllAfk = -1;
            return out;
        }

        // At least 20 ticks (one second) even for very small values.
        int afkTicks = Math.max(20, afkSeconds * 20);
        boolean any = false;
        int maxRemaining = 0;

        // Each player's sample in afkSamples is updated as a side effect of this loop.
        for (class_1657 p : client.field_1687.method_18456()) {
            if (p == null) continue;
            any = true;
            int remaining = playerRemainingAfkTicks(p, afkTicks);
            if (remaining > maxRemaining) maxRemaining = remaining;
        }

        out.anyPlayers = any;
        if (!any) {
            out.secondsUntilAllAfk = -1;
            return out;
        }

        // Example: 1 remaining tick rounds up to 1 s, so allAfk needs every player at exactly 0.
        out.secondsUntilAllAfk = (int) Math.ceil(maxRemaining / 20.0);
        if (out.secondsUntilAllAfk < 0) out.secondsUntilAllAfk = 0;
        return out;
    }

    /**
     * Sets the flag before capturing, so repeated calls while applied cannot overwrite the saved
     * previous overrides with the ritual values.
     */
    private static void applyRitualSizingIfNeeded(class_310 client, int desiredScale) {
        if (ritualSizingApplied) return;
        ritualSizingApplied = true;

        // Capture current overrides.
        try {
            // -1 means no ritual diameter override was set before, and also covers a failed read.
            prevRitualOverride = AstrocraftDiameterScaleSync.getRitualDiameterScaleOverrideOrMinusOne();
        } catch (Throwable ignored) {
            prevRitualOverride = -1;
        }
        try {
            // Null means no runtime moon de-scaling override was present, or it could not be read.
            prevMoonDeScalingOverride = com.ixvitor.plaguedsuneclipse.client.config.PseClientConfig.getRuntimeMoonDeScalingOverride();
        } catch (Throwable ignored) {
            prevMoonDeScalingOverride = null;
        }

        try {
            // Force moon de-scaling false while ritual sizing is applied.
            com.ixvitor.plaguedsuneclipse.client.config.PseClientConfig.setRuntimeMoonDeScalingOverride(false);
        } catch (Throwable ignored) {
        }

        try {
            // desiredScale comes from tick(), already clamped to 1..100000.
            AstrocraftDiameterScaleSync.setRitualDiameterScaleOverride(desiredScale);
        } catch (Throwable ignored) {
        }

        try {
            // Immediately re-apply sync now.
            AstrocraftDiameterScaleSync.tick(client);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only runs after a matching apply: a positive captured override is put back, otherwise the
     * override is cleared. The moon override is restored to the captured value, which may be null,
     * and sync is re-ticked so the change shows at once.
     */
    private static void clearRitualSizingIfApplied(class_310 client) {
        if (!ritualSizingApplied) return;
        ritualSizingApplied = false;

        try {
            if (prevRitualOverride > 0) {
                AstrocraftDiameterScaleSync.setRitualDiameterScaleOverride(prevRitualOverride);
            } else {
                AstrocraftDiameterScaleSync.clearRitualDiameterScaleOverride();
            }
        } catch (Throwable ignored) {
        }

        try {
            // Restore the runtime moon de-scaling override captured when sizing was applied.
            com.ixvitor.plaguedsuneclipse.client.config.PseClientConfig.setRuntimeMoonDeScalingOverride(prevMoonDeScalingOverride);
        } catch (Throwable ignored) {
        }

        try {
            AstrocraftDiameterScaleSync.tick(client);
        } catch (Throwable ignored) {
        }
    }

    /**
     * True only when at least one player is present and every one has been idle for afkTicks;
     * shares afkSamples with playerRemainingAfkTicks.
     */
    private static boolean areAllPlayersAfk(class_310 client, int afkSeconds) {
        if (client == null || client.field_1687 == null) return false;
        int afkTicks = Math.max(20, afkSeconds * 20);

        boolean any = false;
        for (class_1657 p : client.field_1687.method_18456()) {
            if (p == null) continue;
            any = true;

            if (!isPlayerAfk(p, afkTicks)) return false;
        }

        // If no players were seen at all, don't assume AFK.
        return any;
    }

    /**
     * The boolean form of the AFK check: a first sighting, activity or an unusable timestamp all
     * report not AFK.
     */
    private static boolean isPlayerAfk(class_1657 player, int afkTicks) {
        if (player == null) return false;
        UUID id;
        try {
            id = player.method_5667();
        } catch (Throwable ignored) {
            return false;
        }

        AfkSample s = afkSamples.get(id);
        if (s == null) {
            s = new AfkSample();
            afkSamples.put(id, s);
            s.lastPos = player.method_19538();
            s.lastYaw = player.method_36454();
            s.lastPitch = player.method_36455();
            try {
                s.lastActiveNanos = System.nanoTime();
            } catch (Throwable ignored) {
                s.lastActiveNanos = 0L;
            }
            return false;
        }

        long now;
        try {
            now = System.nanoTime();
        } catch (Throwable ignored) {
            now = 0L;
        }

        class_243 pos = player.method_19538();
        float yaw = player.method_36454();
        float pitch = player.method_36455();

        boolean moved = false;
        try {
            if (s.lastPos != null) {
                double distSq = s.lastPos.method_1025(pos);
                moved = distSq > (0.05 * 0.05);
            }
        } catch (Throwable ignored) {
        }

        boolean rotated = Math.abs(yaw - s.lastYaw) > 2.0f || Math.abs(pitch - s.lastPitch) > 2.0f;

        if (moved || rotated) {
            // Player is active; update sample and report not-AFK.
            s.lastActiveNanos = now;
            s.lastPos = pos;
            s.lastYaw = yaw;
            s.lastPitch = pitch;
            return false;
        }

        // No movement/rotation detected.
        long last = s.lastActiveNanos;
        if (last <= 0L || now <= 0L) {
            // No usable timestamps: don't report AFK.
            return false;
        }

        double inactiveSeconds = (now - last) / 1_000_000_000.0;
        int inactiveTicks = (int) Math.floor(inactiveSeconds * 20.0);
        // Example: afkTicks 1200 and 60.0 s idle give 1200 idle ticks, which counts as AFK.
        if (inactiveTicks >= afkTicks) return true;
        return false;
    }

    /**
     * Reads field_6012 and gives 0 if the read throws.
     */
    private static int safeAge(class_1657 player) {
        try {
            return player.field_6012;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Uses the integrated server's seed when there is one; otherwise the server entry's
     * field_3761. Any failure or blank value gives "unknown".
     */
    private static String getWorldKey(class_310 client) {
        if (client == null) return null;

        // Singleplayer: use world seed.
        try {
            class_1132 server = client.method_1576();
            if (server != null) {
                // e.g. seed 12345 gives the key "sp:12345".
                long seed = server.method_30002().method_8412();
                return "sp:" + seed;
            }
        } catch (Throwable ignored) {
        }

        // Multiplayer/unknown: server address.
        try {
            class_642 info = client.method_1558();
            // A missing or blank entry gives "unknown", so such sessions share one state entry.
            if (info == null || info.field_3761 == null || info.field_3761.isBlank()) return "unknown";
            return "mp:" + info.field_3761;
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Expects min <= max; values below min return min before max is checked.
     */
    private static int clampInt(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    /**
     * Last active pose and time for one player, used to measure idle time between calls.
     */
    @Environment(EnvType.CLIENT)
    private static final class AfkSample {
        class_243 lastPos;
        float lastYaw;
        float lastPitch;
        long lastActiveNanos;
    }

    /**
     * Keyed by player UUID and shared by every AFK helper, so a player's sample carries over
     * across world changes.
     */
    private static final HashMap<UUID, AfkSample> afkSamples = new HashMap<>();

    /**
     * Pairs applyRitualSizingIfNeeded with clearRitualSizingIfApplied, so each apply is undone
     * exactly once.
     */
    private static boolean ritualSizingApplied = false;
    /**
     * -1 means no ritual diameter override was captured when sizing was applied.
     */
    private static int prevRitualOverride = -1;
    /**
     * Null means no runtime moon de-scaling override was captured.
     */
    private static Boolean prevMoonDeScalingOverride = null;
}
