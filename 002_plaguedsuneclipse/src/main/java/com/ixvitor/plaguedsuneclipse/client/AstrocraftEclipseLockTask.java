/*
 * Finds eclipse times by sampling AstrocraftEclipseFinder.evaluateStrength across planet time,
 * then locks the best one by pinning AstrocraftTimeOverrideState to that time with a forced
 * strength. start first tries times stored in AstrocraftEclipseTimeStore; if none works, it and
 * the other starters build a task held in the volatile active, collector or presetBuild slot,
 * while the blocking collectors drive a private task on the calling thread and the benchmark runs
 * its own inline loop. Each call to tick steps every slot by a budgeted number of evaluations
 * through the WARMUP, COARSE and REFINE phases. Those phases end in finish, which locks, records a
 * collected time and moves the window on, advances the window in total mode, or gives up. cancel,
 * cancelCollector and the null-field_1724 branch of tick undo the override, batch and HUD state a
 * task owns, and renderHud draws the wrapped progress lines that debugHud throttles.
 */
package com.ixvitor.plaguedsuneclipse.client;

import com.ixvitor.plaguedsuneclipse.client.config.PseClientConfig;
import com.ixvitor.plaguedsuneclipse.config.PseCommonConfig;
import com.ixvitor.plaguedsuneclipse.util.PseDebugText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * Shared state lives in static fields. A task instance carries the per-search cursor, best values
 * and budget, and is only reachable through the three volatile slots or through a local in the
 * blocking helpers.
 */
@Environment(EnvType.CLIENT)
public final class AstrocraftEclipseLockTask {
    /**
     * Initial and baseline per-tick evaluation budget for non-total searches;
     * computeAdaptiveEvalsPerTick drifts back to it when no FPS reading is available.
     */
    private static final int DEFAULT_EVALS_PER_TICK = 2;
    /**
     * Same for total searches (negative minStrength), whose coarse scan is five times denser (step
     * 0.01 instead of 0.05).
     */
    private static final int TOTAL_EVALS_PER_TICK = 3;
    /**
     * Fixed evaluation budget each preset-build worker gets per tick; the adaptive budget is not
     * used there.
     */
    private static final int COLLECTOR_EVALS_PER_TICK = 6;
    /**
     * In finish, a non-total search whose best strength is below this reports that no meaningful
     * eclipse exists, rather than a threshold miss, and stops.
     */
    private static final double MIN_ANY_ECLIPSE = 0.02;
    /**
     * Extra forward jump in total mode: finish moves centerTime by 2.0 + this + 0.02 = 4.02, so
     * with a half window of 2.0 the next window starts 0.02 after the previous one ended.
     */
    private static final double SEEK_TOTAL_ADVANCE = 2.0;

    // When collecting multiple eclipses, advance by less than the full search window so nearby
    // eclipses are not skipped.
    private static final double FIND_MANY_ADVANCE = 0.85;
    /**
     * Quantization scale for time keys, used both for collect-mode duplicate detection and for the
     * evaluation cache. Times are multiplied by it and rounded, so 1.23456 becomes key 12346 and
     * times less than about 0.00005 apart share a key.
     */
    private static final double FIND_MANY_DEDUP_QUANT = 10_000.0;

    /**
     * Initial micro-probe spacing; setPhase(REFINE) and each probe launch reset to it, and it
     * doubles at most MICRO_PROBE_MAX_STEP_EXPANDS times, reaching 6.4e-5.
     */
    private static final double MICRO_PROBE_MIN_STEP_YEARS = 1.0e-6;

    /**
     * Smallest strength difference from the probe base that counts as a change; smaller
     * differences are treated as flat and the probe keeps stepping.
     */
    private static final double MICRO_PROBE_CHANGE_EPS = 1.0e-12;

    // Limit how much work the micro-probe does before giving up on refinement.
    private static final int MICRO_PROBE_MAX_STEPS_PER_SIDE = 64;
    /**
     * With 64 samples per side, one spacing covers at most 64 spacings from the base; six
     * doublings give a final reach of 64 × 6.4e-5, about 0.0041, before the probe gives up.
     */
    private static final int MICRO_PROBE_MAX_STEP_EXPANDS = 6;

    // Busy flag set by other client-side background searches.
    private static volatile boolean externalSearchBusy;
    /**
     * Reason text is kept only while busy; setExternalSearchBusy nulls it when busy is false.
     */
    private static volatile String externalSearchBusyReason;
    /**
     * Result of wrapping the last HUD message to hudMaxWidth; renderHud only draws from it and
     * never wraps text itself.
     */
    private static List<class_5481> hudWrappedLines;
    private static int hudMaxWidth;
    /**
     * lastHudMessage and hudCooldownTicks let debugHud skip work when the message is unchanged,
     * apart from a refresh every 20 calls.
     */
    private static String lastHudMessage;
    private static int hudCooldownTicks;
    /**
     * Set once the first total-mode WARMUP completes in step, so later total searches skip the
     * 40-tick warmup. Being static, it stays set while the class is loaded.
     */
    private static boolean totalityWarmupDone;

    // Best cached candidate, used to seed the search when no cached time passes validation.
    @Environment(EnvType.CLIENT)
    private static final class CacheSeedOut {
        /**
         * NaN marks "no seed"; tryUseCachedLock fills both fields only when the best cached time
         * and strength are finite.
         */
        double time = Double.NaN;
        double strength = Double.NaN;

        boolean hasSeed() {
            return Double.isFinite(time) && Double.isFinite(strength);
        }

        void set(double time, double strength) {
            this.time = time;
            this.strength = strength;
        }
    }

    /**
     * Slot for the interactive search started by start or startMany; tick steps it and cancel
     * clears it. Both starters cancel the previous task first, so only one exists at a time.
     */
    private static volatile AstrocraftEclipseLockTask active;
    /**
     * Slot for a non-disruptive collector; startCollectorManyInternal never gives it the time
     * override, and tick hard-rebuilds the finder after each of its steps.
     */
    private static volatile AstrocraftEclipseLockTask collector;

    /**
     * Slot for the multi-scale preset builder; startPresetBuild empties it through
     * cancelPresetBuild before creating a new one.
     */
    private static volatile PresetBuildTask presetBuild;

    public static boolean isActive() {
        return active != null;
    }

    public static boolean isCollectorActive() {
        return collector != null;
    }

    public static boolean isPresetBuildActive() {
        return presetBuild != null;
    }

    /**
     * Lets other client-side background workers mark the shared search state as busy.
     */
    public static boolean isExternalSearchBusy() {
        return externalSearchBusy;
    }

    public static String getExternalSearchBusyReason() {
        return externalSearchBusyReason;
    }

    /**
     * The flag only feeds isAnySearchBusy; tick never reads it.
     */
    public static void setExternalSearchBusy(boolean busy, String reason) {
        externalSearchBusy = busy;
        externalSearchBusyReason = busy ? reason : null;
    }

    /**
     * True when any of the three task slots is occupied or an external worker set the busy flag.
     */
    public static boolean isAnySearchBusy() {
        return isActive() || isCollectorActive() || isPresetBuildActive() || isExternalSearchBusy();
    }

    /**
     * Also zeroes the width, so the next debugHud call rewraps unconditionally.
     */
    private static void clearHud() {
        hudWrappedLines = null;
        hudMaxWidth = 0;
        lastHudMessage = null;
        hudCooldownTicks = 0;
    }

    public static void cancelPresetBuild(class_310 client, String reason) {
        // The slot is emptied before cancel runs, so a later tick sees no builder; cancel then
        // restores the diameter override, sync flag and batch the builder changed.
        PresetBuildTask prev = presetBuild;
        presetBuild = null;
        if (prev != null) prev.cancel(client, reason);
    }

    public static void cancelCollector(class_310 client, String reason) {
        // The slot is cleared first; the batch is then ended and, if this collector had enabled
        // the time override, the override is disabled and the finder rebuilt.
        AstrocraftEclipseLockTask prev = collector;
        collector = null;
        if (prev != null) prev.closeBatchIfNeeded();
        if (prev != null && prev.ownsOverride) {
            AstrocraftTimeOverrideState.disable();
            AstrocraftEclipseFinder.forceRebuild();
        }
        if (prev != null && client != null && client.field_1724 != null) {
            PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Eclipse collector cancelled" + (reason == null ? "" : ": " + reason)), false);
        }
    }

    public static void startPresetBuild(class_310 client, AstrocraftEclipseFinder.Kind kind, double minStrength, List<Integer> scales, int countPerScale) {
        if (client == null) {
            return;
        }
        // Cancelling comes before validation, so even a rejected request stops the previous build.
        // A countPerScale above 64 passes here and is clamped by PresetBuildTask.
        cancelPresetBuild(client, "restart");
        if (!AstrocraftEclipseFinder.isAvailable()) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded."), false);
            }
            return;
        }
        if (scales == null || scales.isEmpty()) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] No diameterScale values provided."), false);
            }
            return;
        }
        if (countPerScale <= 0) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] countPerScale must be >= 1"), false);
            }
            return;
        }
        // The constructor opens a store batch and forces diameter-scale sync on; restoreState
        // undoes both when the build finishes or is cancelled.
        presetBuild = new PresetBuildTask(kind, minStrength, scales, countPerScale);
        if (client.field_1724 != null) {
            PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Building eclipse presets in background..."), false);
        }
    }

    /**
     * Tears down the active search in a fixed order: slot cleared, HUD cleared, searching flag
     * dropped, owned override released, Moon de-scaling override restored, batch closed. Errors
     * from the strength sync and the config restore are swallowed so the remaining steps still
     * run.
     */
    public static void cancel(class_310 client, String reason) {
        AstrocraftEclipseLockTask prev = active;
        active = null;
        clearHud();
        try {
            AstrocraftEclipseStrengthSync.setSearching(client, false);
        }
        catch (Throwable throwable) {
        }
        // Only a task that enabled the override itself disables it; a task started while an
        // override was already on leaves it in place.
        if (prev != null && prev.ownsOverride) {
            AstrocraftTimeOverrideState.disable();
            AstrocraftEclipseFinder.forceRebuild();
        }
        if (prev != null) {
            try {
                prev.restoreMoonDeScalingOverrideIfNeeded();
            }
            catch (Throwable throwable) {
            }
            prev.closeBatchIfNeeded();
        }
        if (prev != null && client != null && client.field_1724 != null) {
            PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Eclipse lock cancelled" + (reason == null ? "" : ": " + reason)), false);
        }
    }

    /**
     * Draws at most as many cached lines as fit below the start row. For example, a height of 240
     * from method_51443 with y = 64 and a line height of 10 fits (240 - 64 - 4) / 10 = 17 lines.
     */
    public static void renderHud(class_332 context, float tickDelta) {
        int y;
        if (context == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1772 == null) {
            return;
        }
        // With debug text off, the cached lines are dropped (the width is kept), so nothing stale
        // appears when debug text is turned back on.
        if (!PseDebugText.enabled()) {
            hudWrappedLines = null;
            lastHudMessage = null;
            hudCooldownTicks = 0;
            return;
        }
        if (hudWrappedLines == null || hudWrappedLines.isEmpty()) {
            return;
        }
        int x = 4;
        y = 64;
        try {
            // Starts below the background seeder's HUD block when it reports a height: y = 4 +
            // height + 4. Otherwise the default row 64 is used, including when the query throws.
            int seederH = AstrocraftEclipseBackgroundSeeder.getHudOccupiedHeightPixels(client);
            if (seederH > 0) {
                y = 4 + seederH + 4;
            }
        }
        catch (Throwable throwable) {
        }
        // Row spacing is client.field_1772.field_2000 plus one pixel.
        int lineHeight = client.field_1772.field_2000 + 1;
        int height = context.method_51443();
        // At least one line is drawn even when the start row leaves no room.
        int maxLines = Math.max(1, (height - y - 4) / lineHeight);
        int lines = Math.min(maxLines, hudWrappedLines.size());
        for (int i = 0; i < lines; ++i) {
            context.method_35720(client.field_1772, hudWrappedLines.get(i), x, y + i * lineHeight, 0xFFFFFF);
        }
    }

    /**
     * Throttles HUD updates: a changed message is wrapped at once, while an unchanged one only
     * passes every 20 calls and is then rewrapped only if the usable width changed. The cooldown
     * counts calls, not ticks.
     */
    private static void debugHud(class_310 client, String msg) {
        if (client == null) {
            return;
        }
        if (!PseDebugText.enabled()) {
            hudWrappedLines = null;
            lastHudMessage = null;
            hudCooldownTicks = 0;
            return;
        }
        if (hudCooldownTicks > 0) {
            --hudCooldownTicks;
        }
        // Null becomes an empty message, so the equality check and the concatenation never see
        // null.
        String message = msg == null ? "" : msg;
        boolean changed = lastHudMessage == null || !lastHudMessage.equals(message);
        boolean heartbeat = hudCooldownTicks <= 0;
        if (!changed && !heartbeat) {
            return;
        }
        lastHudMessage = message;
        hudCooldownTicks = 20;
        try {
            String full = "Search: " + message;
            // Usable width is method_22683().method_4486() minus 8, never below 120; when
            // method_22683() is null the width is taken as 0, giving 120.
            int width = client.method_22683() == null ? 0 : client.method_22683().method_4486();
            int maxWidth = Math.max(120, width - 8);
            if (hudWrappedLines == null || hudMaxWidth != maxWidth || changed) {
                hudMaxWidth = maxWidth;
                hudWrappedLines = client.field_1772.method_1728(class_2561.method_43470(full), maxWidth);
            }
        }
        catch (Throwable ignored) {
            // If wrapping throws, the whole message becomes one unwrapped line so the HUD still
            // shows something.
            hudWrappedLines = List.of(class_5481.method_30747("Search: " + message, class_2583.field_24360));
        }
    }

    /**
     * Order matters: the previous search is cancelled, the finder and planet time are checked,
     * total mode may divert into warmup, the cache is tried, and only then is a search task
     * created.
     */
    public static void start(class_310 client, AstrocraftEclipseFinder.Kind kind, double minStrength) {
        if (client == null) {
            return;
        }
        // Cancelling before validation means a rejected request still stops the running search.
        cancel(client, "restart");
        if (!AstrocraftEclipseFinder.isAvailable()) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded."), false);
            }
            return;
        }
        AstrocraftEclipseFinder.Result current = AstrocraftEclipseFinder.getCurrentPlanetTime();
        if (!current.ok()) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Could not query Astrocraft planet time."), false);
            }
            return;
        }
        // A negative minStrength selects total mode with the configured totality threshold;
        // otherwise the request is clamped to 0..1, so 1.5 becomes 1.0.
        boolean seekTotal = minStrength < 0.0;
        double threshold = seekTotal ? AstrocraftEclipseLockTask.getRitualTotalityThreshold() : AstrocraftEclipseLockTask.clamp01(minStrength);
        Boolean prevMoonOverride = null;
        AstrocraftEclipseLockTask.maybeWarnImpossibleStrength(client, kind, threshold);
        if (seekTotal) {
            try {
                // Captured before ensureTotalityPrereqs changes the runtime Moon de-scaling
                // override, so cancel can put the earlier value back.
                prevMoonOverride = PseClientConfig.getRuntimeMoonDeScalingOverride();
            }
            catch (Throwable t) {
                prevMoonOverride = null;
            }
            AstrocraftEclipseLockTask.ensureTotalityPrereqs(client);
            // First total search: rather than searching now, a WARMUP task spends 40 stepped ticks
            // refreshing diameter scale and rebuilding the finder. step then tries the cache once,
            // instead of it being tried here.
            if (!totalityWarmupDone) {
                active = new AstrocraftEclipseLockTask(kind, threshold, seekTotal, current.lockedTime());
                active.restoreMoonDeScalingOverrideOnCancel = true;
                active.restoreMoonDeScalingOverrideValue = prevMoonOverride;
                active.phase = Phase.WARMUP;
                active.warmupTicksRemaining = 40;
                // The override is pinned at the current time, and the task records that it owns
                // it, so cancel and releaseOwnedOverride can later disable it.
                if (!AstrocraftTimeOverrideState.isEnabled()) {
                    AstrocraftTimeOverrideState.enable(current.lockedTime(), "pseclipse-search");
                    AstrocraftEclipseFinder.forceRebuild();
                    active.ownsOverride = true;
                    AstrocraftEclipseLockTask.applySearchMitigation(client, kind, threshold);
                }
                if (client.field_1724 != null) {
                    PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Preparing Astrocraft eclipse state..."), true);
                }
                return;
            }
        }
        // On a cache miss, the strongest cached time seen becomes the search center, so the coarse
        // scan starts there instead of at the current time.
        CacheSeedOut cacheSeed = new CacheSeedOut();
        // A hit enables the override itself and creates no task, so active stays null.
        if (AstrocraftEclipseLockTask.tryUseCachedLock(client, kind, threshold, seekTotal, cacheSeed)) {
            return;
        }
        double initialCenter = cacheSeed.hasSeed() ? cacheSeed.time : current.lockedTime();
        active = new AstrocraftEclipseLockTask(kind, threshold, seekTotal, initialCenter);
        if (seekTotal) {
            active.restoreMoonDeScalingOverrideOnCancel = true;
            active.restoreMoonDeScalingOverrideValue = prevMoonOverride;
        }
        if (cacheSeed.hasSeed()) {
            // Seeding sets the cursor to index 1 and requests a direction probe, so the stronger
            // side is scanned first.
            active.seedSearchFromFailedCache(cacheSeed.time, cacheSeed.strength);
        }
        if (!AstrocraftTimeOverrideState.isEnabled()) {
            AstrocraftTimeOverrideState.enable(current.lockedTime(), "pseclipse-search");
            AstrocraftEclipseFinder.forceRebuild();
            active.ownsOverride = true;
            AstrocraftEclipseLockTask.applySearchMitigation(client, kind, threshold);
        }
        if (client.field_1724 != null) {
            if (seekTotal) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Searching for a TOTAL Astrocraft " + kind + " eclipse..."), false);
            } else {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Searching for a real Astrocraft " + kind + " eclipse (minStrength=" + minStrength + ")..."), false);
            }
        }
    }

    /**
     * Collects count stored eclipse times as the active task instead of locking one. It skips the
     * cache and the 40-tick warmup, and it flags searching only when it enabled the override
     * itself.
     */
    public static void startMany(class_310 client, AstrocraftEclipseFinder.Kind kind, double minStrength, int count) {
        if (client == null) {
            return;
        }
        cancel(client, "restart");
        if (!AstrocraftEclipseFinder.isAvailable()) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded."), false);
            }
            return;
        }
        if (count <= 0) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] count must be >= 1"), false);
            }
            return;
        }
        AstrocraftEclipseFinder.Result current = AstrocraftEclipseFinder.getCurrentPlanetTime();
        if (!current.ok()) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Could not query Astrocraft planet time."), false);
            }
            return;
        }
        boolean seekTotal = minStrength < 0.0;
        double threshold = seekTotal ? AstrocraftEclipseLockTask.getRitualTotalityThreshold() : AstrocraftEclipseLockTask.clamp01(minStrength);
        AstrocraftEclipseLockTask.maybeWarnImpossibleStrength(client, kind, threshold);
        // beginBatch runs before the task exists; batchOpen = true hands the matching endBatch to
        // the task's closeBatchIfNeeded.
        AstrocraftEclipseTimeStore.beginBatch();
        active = new AstrocraftEclipseLockTask(kind, threshold, seekTotal, current.lockedTime());
        active.findManyRemaining = count;
        active.findManyCollectOnly = true;
        active.batchOpen = true;
        if (!AstrocraftTimeOverrideState.isEnabled()) {
            AstrocraftTimeOverrideState.enable(current.lockedTime(), "pseclipse-search-many");
            AstrocraftEclipseFinder.forceRebuild();
            active.ownsOverride = true;
            try {
                AstrocraftEclipseStrengthSync.setSearching(client, true);
            }
            catch (Throwable throwable) {
            }
        }
        if (client.field_1724 != null) {
            if (seekTotal) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Searching for " + count + " TOTAL Astrocraft " + kind + " eclipses..."), false);
            } else {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Searching for " + count + " real Astrocraft " + kind + " eclipses (minStrength=" + minStrength + ")..."), false);
            }
        }
    }

    /**
     * Runs a collector on the calling thread until it finishes or the thread is interrupted,
     * giving step 250,000 evaluations per call. Returns how many times were recorded: count 5 with
     * 2 still unfound returns 3. The batch is ended in finally even if step throws.
     */
    public static int collectManyBlocking(class_310 client, AstrocraftEclipseFinder.Kind kind, double minStrength, int count) {
        if (client == null) {
            return 0;
        }
        if (!AstrocraftEclipseFinder.isAvailable()) {
            return 0;
        }
        if (count <= 0) {
            return 0;
        }
        AstrocraftEclipseFinder.Result current = AstrocraftEclipseFinder.getCurrentPlanetTime();
        if (!current.ok()) {
            return 0;
        }
        boolean seekTotal = minStrength < 0.0;
        double threshold = seekTotal ? AstrocraftEclipseLockTask.getRitualTotalityThreshold() : AstrocraftEclipseLockTask.clamp01(minStrength);
        AstrocraftEclipseLockTask.maybeWarnImpossibleStrength(client, kind, threshold);
        try {
            AstrocraftEclipseTimeStore.beginBatch();
        }
        catch (Throwable throwable) {
        }
        AstrocraftEclipseLockTask t = new AstrocraftEclipseLockTask(kind, threshold, seekTotal, current.lockedTime());
        t.findManyRemaining = count;
        t.findManyCollectOnly = true;
        // This path never enables the time override, so there is nothing to release.
        t.ownsOverride = false;
        t.batchOpen = true;
        t.allowProgressMessages = false;
        try {
            // step returns false on a non-finite evaluation without advancing, so the loop simply
            // calls it again.
            while (!t.step(client, 250_000) && !Thread.currentThread().isInterrupted()) {
            }
        }
        finally {
            t.closeBatchIfNeeded();
        }
        return Math.max(0, count - t.findManyRemaining);
    }

    /**
     * Like collectManyBlocking, but it neither begins nor ends a store batch, leaving that to
     * callers that already hold one; it also skips the impossible-strength warning.
     */
    public static int collectManyBlockingInBatch(class_310 client, AstrocraftEclipseFinder.Kind kind, double minStrength, int count) {
        if (client == null) {
            return 0;
        }
        if (!AstrocraftEclipseFinder.isAvailable()) {
            return 0;
        }
        if (count <= 0) {
            return 0;
        }
        AstrocraftEclipseFinder.Result current = AstrocraftEclipseFinder.getCurrentPlanetTime();
        if (!current.ok()) {
            return 0;
        }
        boolean seekTotal = minStrength < 0.0;
        double threshold = seekTotal ? AstrocraftEclipseLockTask.getRitualTotalityThreshold() : AstrocraftEclipseLockTask.clamp01(minStrength);
        AstrocraftEclipseLockTask t = new AstrocraftEclipseLockTask(kind, threshold, seekTotal, current.lockedTime());
        t.findManyRemaining = count;
        t.findManyCollectOnly = true;
        t.ownsOverride = false;
        t.batchOpen = false;
        t.allowProgressMessages = false;
        while (!t.step(client, 250_000) && !Thread.currentThread().isInterrupted()) {
        }
        return Math.max(0, count - t.findManyRemaining);
    }

    /**
     * Outcome of benchmarkSearchBlocking: the best planet time and strength found (strength
     * clamped to 0..1), plus the evaluations and window advances spent.
     */
    @Environment(value=EnvType.CLIENT)
    public record BenchmarkResult(boolean ok, String message, double planetTime, double strength01, int evals, int windowAdvances) {
        static BenchmarkResult ok(double planetTime, double strength01, int evals, int windowAdvances) {
            return new BenchmarkResult(true, "ok", planetTime, strength01, evals, windowAdvances);
        }

        static BenchmarkResult fail(String msg, double planetTime, double strength01, int evals, int windowAdvances) {
            return new BenchmarkResult(false, msg, planetTime, strength01, evals, windowAdvances);
        }
    }

    /**
     * Snapshot passed to the progress callback; phase is "window", "coarse" or "refine", depending
     * on where the two-second interval elapsed.
     */
    @Environment(value=EnvType.CLIENT)
    public record BenchmarkProgress(String phase, int evals, int windowAdvances, double centerTime, double bestTime, double bestStrength, double globalBestTime, double globalBestStrength) {
    }

    public static BenchmarkResult benchmarkSearchBlocking(class_310 client, AstrocraftEclipseFinder.Kind kind, double minStrength) {
        return AstrocraftEclipseLockTask.benchmarkSearchBlocking(client, kind, minStrength, null);
    }

    /**
     * Runs the same coarse-then-refine search as step, inline on the calling thread, without
     * creating a task or calling the override or store. Non-total mode returns after one window
     * that misses, or after 25,000 evaluations or 30 seconds. Total mode is effectively unbounded:
     * it moves forward 4.0 per window until the threshold is met or the thread is interrupted.
     */
    public static BenchmarkResult benchmarkSearchBlocking(class_310 client, AstrocraftEclipseFinder.Kind kind, double minStrength, Consumer<BenchmarkProgress> onProgress) {
        long nowNs;
        if (client == null) {
            return BenchmarkResult.fail("No MinecraftClient", Double.NaN, Double.NaN, 0, 0);
        }
        if (!AstrocraftEclipseFinder.isAvailable()) {
            return BenchmarkResult.fail("Astrocraft not loaded", Double.NaN, Double.NaN, 0, 0);
        }
        AstrocraftEclipseFinder.Result current = AstrocraftEclipseFinder.getCurrentPlanetTime();
        if (!current.ok()) {
            return BenchmarkResult.fail("Could not query Astrocraft planet time", Double.NaN, Double.NaN, 0, 0);
        }
        boolean seekTotal = minStrength < 0.0;
        double threshold = seekTotal ? AstrocraftEclipseLockTask.getRitualTotalityThreshold() : AstrocraftEclipseLockTask.clamp01(minStrength);

        double coarseHalfWindow = 2.0;
        double coarseStep = seekTotal ? 0.01 : 0.05;
        // Last sample index per pass: ceil(4.0 / 0.01) = 400 in total mode, ceil(4.0 / 0.05) = 80
        // otherwise.
        int totalSteps = (int)Math.ceil(2.0 * coarseHalfWindow / coarseStep);

        double centerTime = current.lockedTime();
        double globalBestTime = centerTime;
        double globalBestStrength = -1.0;
        double bestTime = centerTime;
        double bestStrength = -1.0;
        int evals = 0;
        int windowAdvances = 0;
        // t0 stays 0 if nanoTime throws, which disables both the timeout and progress reporting.
        long t0 = 0L;
        try {
            t0 = System.nanoTime();
        }
        catch (Throwable ignored) {
            t0 = 0L;
        }
        long lastProgressNs = t0;
        final long PROGRESS_EVERY_NS = 2_000_000_000L; // ~2s
        int consecutiveNonFinite = 0;

        int MAX_EVALS = seekTotal ? Integer.MAX_VALUE : 25_000;
        int MAX_ADVANCES = seekTotal ? Integer.MAX_VALUE : 400;
        final long MAX_WALL_NS = seekTotal ? 0L : 30_000_000_000L; // ~30s
        // Brief back-off when evaluation keeps returning NaN.
        final long NONFINITE_BACKOFF_NS = 2_000_000L; // ~2ms

        // Total mode has no eval/advance/time limits and keeps scanning window-by-window.
        while (evals < MAX_EVALS && windowAdvances < MAX_ADVANCES) {
            if (Thread.currentThread().isInterrupted()) {
                return BenchmarkResult.fail("Cancelled", globalBestTime, AstrocraftEclipseLockTask.clamp01(globalBestStrength), evals, windowAdvances);
            }
            if (t0 > 0L) {
                try {
                    nowNs = System.nanoTime();
                }
                catch (Throwable ignored) {
                    nowNs = 0L;
                }
                if (MAX_WALL_NS > 0L && nowNs > 0L && nowNs - t0 > MAX_WALL_NS) {
                    return BenchmarkResult.fail("Timed out", globalBestTime, AstrocraftEclipseLockTask.clamp01(globalBestStrength), evals, windowAdvances);
                }
                if (onProgress != null && nowNs > 0L && lastProgressNs > 0L && nowNs - lastProgressNs >= PROGRESS_EVERY_NS) {
                    lastProgressNs = nowNs;
                    try {
                        onProgress.accept(new BenchmarkProgress("window", evals, windowAdvances, centerTime, bestTime, bestStrength, globalBestTime, globalBestStrength));
                    }
                    catch (Throwable throwable) {
                    }
                }
            }
            // Total mode adds a second pass shifted by half a step, so samples fall every 0.005
            // across the window.
            int coarsePasses = seekTotal ? 2 : 1;
            for (int coarsePass = 0; coarsePass < coarsePasses; ++coarsePass) {
                double baseOffset = coarsePass == 0 ? 0.0 : coarseStep * 0.5;
                int k = 0;
                while (k <= totalSteps) {
                    if (Thread.currentThread().isInterrupted()) {
                        return BenchmarkResult.fail("Cancelled", globalBestTime, AstrocraftEclipseLockTask.clamp01(globalBestStrength), evals, windowAdvances);
                    }
                    // k maps to offsets 0, +1, -1, +2, -2, ...; with 80 steps, k = 79 gives +40
                    // and k = 80 gives -40, which is ±2.0 at step 0.05.
                    int offsetIndex = k == 0 ? 0 : ((k & 1) == 1 ? (k + 1) / 2 : -(k / 2));
                    double t = centerTime + baseOffset + offsetIndex * coarseStep;
                    // Drops samples past the window edge, which only the shifted pass produces:
                    // offset +200 with base 0.005 lands at +2.005 and is skipped.
                    if (t < centerTime - coarseHalfWindow - 1.0E-12 || t > centerTime + coarseHalfWindow + 1.0E-12) {
                        ++k;
                        continue;
                    }
                    double v = AstrocraftEclipseFinder.evaluateStrength(kind, t);
                    ++evals;
                    if (onProgress != null && t0 > 0L) {
                        try {
                            nowNs = System.nanoTime();
                        }
                        catch (Throwable ignored) {
                            nowNs = 0L;
                        }
                        if (nowNs > 0L && lastProgressNs > 0L && nowNs - lastProgressNs >= PROGRESS_EVERY_NS) {
                            lastProgressNs = nowNs;
                            try {
                                onProgress.accept(new BenchmarkProgress("coarse", evals, windowAdvances, centerTime, bestTime, bestStrength, globalBestTime, globalBestStrength));
                            }
                            catch (Throwable throwable) {
                            }
                        }
                    }
                    // k only advances on a finite value, so a NaN sample is retried at the same
                    // time; after 64 NaNs in a row the thread parks for about 2 ms.
                    if (Double.isFinite(v)) {
                        consecutiveNonFinite = 0;
                        ++k;
                        if (v > bestStrength) {
                            bestStrength = v;
                            bestTime = t;
                            if (v > globalBestStrength) {
                                globalBestStrength = v;
                                globalBestTime = t;
                            }
                            // Returns at the first sample reaching the threshold, not at the
                            // window's peak.
                            if (bestStrength >= threshold) {
                                return BenchmarkResult.ok(bestTime, AstrocraftEclipseLockTask.clamp01(bestStrength), evals, windowAdvances);
                            }
                        }
                    } else {
                        ++consecutiveNonFinite;
                        if (consecutiveNonFinite >= 64) {
                            consecutiveNonFinite = 0;
                            try {
                                LockSupport.parkNanos(NONFINITE_BACKOFF_NS);
                            }
                            catch (Throwable ignored) {
                            }
                        }
                        // Only non-total mode can stop here, since total mode's limit is
                        // Integer.MAX_VALUE.
                        if (evals >= MAX_EVALS) break;
                    }
                }
            }
            // Refinement probes bestTime - step, then bestTime + step, and halves the step after
            // each finite pair: 14 pairs from 0.01 end near 1.2e-6, and 10 pairs from 0.02 end
            // near 3.9e-5.
            double refineStep = seekTotal ? 0.01 : 0.02;
            boolean left = true;
            boolean pairImproved = false;
            int noImproveRefinePairs = 0;
            int refineMax = seekTotal ? 14 : 10;
            int iter = 0;
            while (iter < refineMax && evals < MAX_EVALS) {
                if (Thread.currentThread().isInterrupted()) {
                    return BenchmarkResult.fail("Cancelled", globalBestTime, AstrocraftEclipseLockTask.clamp01(globalBestStrength), evals, windowAdvances);
                }
                double t = bestTime + (left ? -refineStep : refineStep);
                double v = AstrocraftEclipseFinder.evaluateStrength(kind, t);
                ++evals;
                if (onProgress != null && t0 > 0L) {
                    try {
                        nowNs = System.nanoTime();
                    }
                    catch (Throwable ignored) {
                        nowNs = 0L;
                    }
                    if (nowNs > 0L && lastProgressNs > 0L && nowNs - lastProgressNs >= PROGRESS_EVERY_NS) {
                        lastProgressNs = nowNs;
                        try {
                            onProgress.accept(new BenchmarkProgress("refine", evals, windowAdvances, centerTime, bestTime, bestStrength, globalBestTime, globalBestStrength));
                        }
                        catch (Throwable throwable) {
                        }
                    }
                }
                // A NaN does not flip the side, so the same offset is retried.
                if (!Double.isFinite(v)) {
                    ++consecutiveNonFinite;
                    if (consecutiveNonFinite >= 64) {
                        consecutiveNonFinite = 0;
                        try {
                            LockSupport.parkNanos(NONFINITE_BACKOFF_NS);
                        }
                        catch (Throwable ignored) {
                        }
                    }
                } else {
                    consecutiveNonFinite = 0;
                    left = !left;
                    if (v > bestStrength) {
                        bestStrength = v;
                        bestTime = t;
                        pairImproved = true;
                        if (v > globalBestStrength) {
                            globalBestStrength = v;
                            globalBestTime = t;
                        }
                        if (bestStrength >= threshold) {
                            return BenchmarkResult.ok(bestTime, AstrocraftEclipseLockTask.clamp01(bestStrength), evals, windowAdvances);
                        }
                    }
                    // left turns true again only after the right-hand probe, which marks the end
                    // of a pair.
                    if (left) {
                        if (!pairImproved) {
                            ++noImproveRefinePairs;
                        } else {
                            noImproveRefinePairs = 0;
                        }
                        pairImproved = false;
                        refineStep *= 0.5;
                        ++iter;
                    }
                }
            }
            // Non-total benchmarks give up after a single window that misses.
            if (!seekTotal) {
                return BenchmarkResult.fail("Did not reach threshold", globalBestTime, AstrocraftEclipseLockTask.clamp01(globalBestStrength), evals, windowAdvances);
            }
            // Windows abut: the center moves by the full 4.0 width and the window best restarts at
            // -1, while the global best carries across.
            centerTime += coarseHalfWindow * 2.0;
            bestTime = centerTime;
            bestStrength = -1.0;
            ++windowAdvances;
        }
        return BenchmarkResult.fail("Search exceeded limits", globalBestTime, AstrocraftEclipseLockTask.clamp01(globalBestStrength), evals, windowAdvances);
    }

    /**
     * Foreground collector: progress messages on, adaptive budget from 2 to 6 evaluations starting
     * at 6, stepping on every tick.
     */
    public static void startCollectorMany(class_310 client, AstrocraftEclipseFinder.Kind kind, double minStrength, int count) {
        AstrocraftEclipseLockTask.startCollectorManyInternal(client, kind, minStrength, count, true, 2, 6, 6, 1);
    }

    /**
     * Background collector: silent and fixed at 1 evaluation every second tick, because the
     * FPS-based adjustment is switched off right after creation.
     */
    public static void startBackgroundCollectorMany(class_310 client, AstrocraftEclipseFinder.Kind kind, double minStrength, int count) {
        AstrocraftEclipseLockTask t = AstrocraftEclipseLockTask.startCollectorManyInternal(client, kind, minStrength, count, false, 1, 2, 1, 2);
        if (t != null) {
            t.setDynamicFpsBudgetEnabled(false);
        }
    }

    /**
     * Like the background collector, but results are stored under a ProfileMeta built from the
     * given diameter scale and sync flag instead of the live runtime profile. ritualSizingScope
     * stays off, so tick calls plain step.
     */
    public static void startBackgroundCollectorManyForRitualSettings(class_310 client, AstrocraftEclipseFinder.Kind kind, double minStrength, int count, int desiredDiameterScale, boolean sizeSyncEnabled) {
        AstrocraftEclipseLockTask t = AstrocraftEclipseLockTask.startCollectorManyInternal(client, kind, minStrength, count, false, 1, 2, 1, 2);
        if (t != null) {
            t.setDynamicFpsBudgetEnabled(false);
            t.ritualSizingScope = false;
            t.ritualSizingDiameterScale = -1;
            t.recordMetaOverride = new AstrocraftEclipseTimeStore.ProfileMeta(desiredDiameterScale, false, sizeSyncEnabled);
        }
    }

    /**
     * Replaces any existing collector, closing its batch and releasing any override it owned,
     * before validating, so a rejected request still leaves the slot empty. Returns the new task
     * so callers can tune it, or null on failure.
     */
    private static AstrocraftEclipseLockTask startCollectorManyInternal(class_310 client, AstrocraftEclipseFinder.Kind kind, double minStrength, int count, boolean announce, int minEvalsPerTick, int maxEvalsPerTick, int initialEvalsPerTick, int tickStride) {
        if (client == null) {
            return null;
        }
        AstrocraftEclipseLockTask prev = collector;
        collector = null;
        if (prev != null) {
            prev.closeBatchIfNeeded();
        }
        if (prev != null && prev.ownsOverride) {
            AstrocraftTimeOverrideState.disable();
            AstrocraftEclipseFinder.forceRebuild();
        }

        if (!AstrocraftEclipseFinder.isAvailable()) {
            if (announce && client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded."), false);
            }
            return null;
        }
        if (count <= 0) {
            if (announce && client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] count must be >= 1"), false);
            }
            return null;
        }
        AstrocraftEclipseFinder.Result current = AstrocraftEclipseFinder.getCurrentPlanetTime();
        if (!current.ok()) {
            if (announce && client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Could not query Astrocraft planet time."), false);
            }
            return null;
        }
        boolean seekTotal = minStrength < 0.0;
        double threshold = seekTotal ? AstrocraftEclipseLockTask.getRitualTotalityThreshold() : AstrocraftEclipseLockTask.clamp01(minStrength);
        AstrocraftEclipseLockTask.maybeWarnImpossibleStrength(client, kind, threshold);
        try {
            AstrocraftEclipseTimeStore.beginBatch();
        }
        catch (Throwable throwable) {
        }
        AstrocraftEclipseLockTask t = new AstrocraftEclipseLockTask(kind, threshold, seekTotal, current.lockedTime());
        t.findManyRemaining = count;
        t.findManyCollectOnly = true;
        t.ownsOverride = false;
        // The collector owns its batch but never the time override; tick closes the batch when
        // step reports done.
        t.batchOpen = true;
        t.allowProgressMessages = announce;
        t.configureAdaptiveBudget(minEvalsPerTick, maxEvalsPerTick, initialEvalsPerTick);
        t.setTickStride(tickStride);
        collector = t;
        if (announce && client.field_1724 != null) {
            if (seekTotal) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Collecting " + count + " TOTAL Astrocraft " + kind + " eclipses (non-disruptive)..."), false);
            } else {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Collecting " + count + " Astrocraft " + kind + " eclipses (minStrength=" + minStrength + ") (non-disruptive)..."), false);
            }
        }
        return t;
    }

    private static boolean tryUseCachedLock(class_310 client, AstrocraftEclipseFinder.Kind kind, double threshold, boolean seekTotal) {
        return AstrocraftEclipseLockTask.tryUseCachedLock(client, kind, threshold, seekTotal, null);
    }

    /**
     * Tries stored eclipse times before any search. Candidates from three store lookups are
     * merged, and each is evaluated against the freshly rebuilt finder; the first that meets the
     * threshold is locked. Failing that, the strongest few are refined, then a quick scan around
     * the first candidates is tried. On failure, the best finite time and strength go to outSeed
     * and a diagnostic is sent; any exception yields false.
     */
    private static boolean tryUseCachedLock(class_310 client, AstrocraftEclipseFinder.Kind kind, double threshold, boolean seekTotal, CacheSeedOut outSeed) {
        try {
            List<Double> rawCandidates;
            List<Double> mirroredCandidates;
            ArrayList<Double> candidates;
            List<Double> translatedCandidates;
            int i;
            if (seekTotal) {
                AstrocraftEclipseLockTask.ensureTotalityPrereqs(client);
            }
            try {
                AstrocraftDiameterScaleSync.tick(client);
            }
            catch (Throwable throwable) {
            }
            try {
                // Hard rebuild first, so evaluations use the diameter scale just synced; a plain
                // rebuild is the fallback if the hard one throws.
                AstrocraftEclipseFinder.forceHardRebuild();
            }
            catch (Throwable ignored) {
                try {
                    AstrocraftEclipseFinder.forceRebuild();
                }
                catch (Throwable throwable) {}
            }

            // Up to 128 times from each lookup, with minimum strength 0, so weak entries come back
            // and are judged by live evaluation below.
            translatedCandidates = AstrocraftEclipseTimeStore.pickCandidateTimes(client, kind, 0.0, 128);
            rawCandidates = AstrocraftEclipseTimeStore.pickCandidateTimesRaw(client, kind, 0.0, 128);
            mirroredCandidates = AstrocraftEclipseTimeStore.pickCandidateTimesMirrorDelta(client, kind, 0.0, 128);

            // Translated candidates come first, so they are tried first and used first as rescue
            // seeds; raw and mirrored ones are appended only when not within 1e-6 of one already
            // present.
            candidates = new ArrayList<>();
            if (translatedCandidates != null && !translatedCandidates.isEmpty()) {
                candidates.addAll(translatedCandidates);
            }
            if (rawCandidates != null && !rawCandidates.isEmpty()) {
                double eps = 1.0e-6;
                for (Double t : rawCandidates) {
                    if (t == null || !Double.isFinite(t)) continue;
                    boolean dup = false;
                    for (i = 0; i < candidates.size(); ++i) {
                        Double e = candidates.get(i);
                        if (e == null || !Double.isFinite(e) || !(Math.abs(e - t) < eps)) continue;
                        dup = true;
                        break;
                    }
                    if (!dup) {
                        candidates.add(t);
                    }
                    // The cap is checked after appending, so the raw merge stops at 256 entries
                    // and the mirrored merge at 384.
                    if (candidates.size() >= 256) break;
                }
            }
            if (mirroredCandidates != null && !mirroredCandidates.isEmpty()) {
                double eps = 1.0e-6;
                for (Double t : mirroredCandidates) {
                    if (t == null || !Double.isFinite(t)) continue;
                    boolean dup = false;
                    for (i = 0; i < candidates.size(); ++i) {
                        Double e = candidates.get(i);
                        if (e == null || !Double.isFinite(e) || !(Math.abs(e - t) < eps)) continue;
                        dup = true;
                        break;
                    }
                    if (!dup) {
                        candidates.add(t);
                    }
                    if (candidates.size() >= 384) break;
                }
            }
            if (candidates.isEmpty()) {
                return false;
            }
            int totalCandidates = candidates.size();
            int invalidCandidates = 0;
            int brokenCandidates = 0;
            int tooWeakCandidates = 0;
            double bestCachedTime = Double.NaN;
            double bestCachedStrength = Double.NEGATIVE_INFINITY;
            // Candidate times ranked by strength for the refine pass below; NEGATIVE_INFINITY
            // marks empty slots that any finite strength beats.
            final int TOP_K = 8;
            double[] topTimes = new double[TOP_K];
            double[] topStrengths = new double[TOP_K];
            int topCount = 0;
            for (int i2 = 0; i2 < TOP_K; ++i2) {
                topTimes[i2] = Double.NaN;
                topStrengths[i2] = Double.NEGATIVE_INFINITY;
            }
            for (Double cachedTimeBoxed : candidates) {
                if (cachedTimeBoxed == null) {
                    ++invalidCandidates;
                    continue;
                }
                double cachedTime = cachedTimeBoxed;
                if (!Double.isFinite(cachedTime)) {
                    ++invalidCandidates;
                    continue;
                }
                double s = AstrocraftEclipseFinder.evaluateStrength(kind, cachedTime);
                if (!Double.isFinite(s)) {
                    ++brokenCandidates;
                    continue;
                }
                if (s > bestCachedStrength) {
                    bestCachedStrength = s;
                    bestCachedTime = cachedTime;
                }
                // Keep the strongest TOP_K candidates, sorted by strength, for refinement.
                if (topCount < TOP_K || s > topStrengths[topCount - 1]) {
                    int k;
                    // Weaker entries shift down one slot to make room. For example, strengths
                    // [0.9, 0.5] with topCount 2 and s = 0.3 give insertAt 2, no shift, and
                    // topCount 3.
                    int insertAt = Math.min(topCount, TOP_K - 1);
                    for (k = insertAt; k > 0 && s > topStrengths[k - 1]; --k) {
                        if (k >= TOP_K) continue;
                        topTimes[k] = topTimes[k - 1];
                        topStrengths[k] = topStrengths[k - 1];
                    }
                    if (k < TOP_K) {
                        topTimes[k] = cachedTime;
                        topStrengths[k] = s;
                        topCount = Math.min(TOP_K, Math.max(topCount, k + 1));
                    }
                }
                // The 1e-12 slack accepts values that miss only by rounding; 0.9999989999999
                // passes a threshold of 0.999999.
                if (s + 1.0E-12 < threshold) {
                    ++tooWeakCandidates;
                    continue;
                }
                // A direct hit pins the time and forces the measured strength on the matching
                // solar or lunar channel, with -1 on the other; this path does not call
                // recordSuccess.
                AstrocraftTimeOverrideState.enable(cachedTime, "pseclipse-cache");
                if (kind == AstrocraftEclipseFinder.Kind.SOLAR) {
                    AstrocraftTimeOverrideState.setForcedStrength(s, -1.0);
                    AstrocraftEclipseStrengthSync.sendImmediate(client, s, -1.0);
                } else {
                    AstrocraftTimeOverrideState.setForcedStrength(-1.0, s);
                    AstrocraftEclipseStrengthSync.sendImmediate(client, -1.0, s);
                }
                AstrocraftEclipseFinder.forceRebuild();
                if (client != null && client.field_1724 != null) {
                    if (seekTotal) {
                        PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Reused cached TOTAL Astrocraft " + kind + " eclipse: strength=" + s + ", planetTime=" + cachedTime), false);
                        return true;
                    }
                    PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Reused cached Astrocraft " + kind + " eclipse: strength=" + s + ", planetTime=" + cachedTime), false);
                }
                return true;
            }
            // Second chance: each ranked seed is hill-climbed by refineCachedCandidate, and a
            // refined time that meets the threshold is locked and also recorded in the store.
            for (i = 0; i < topCount; ++i) {
                double seedTime = topTimes[i];
                if (!Double.isFinite(seedTime)) continue;
                RefinedCandidate refined = AstrocraftEclipseLockTask.refineCachedCandidate(kind, seedTime, seekTotal);
                if (refined == null || !Double.isFinite(refined.time) || !Double.isFinite(refined.strength)) continue;
                if (refined.strength > bestCachedStrength) {
                    bestCachedStrength = refined.strength;
                    bestCachedTime = refined.time;
                }
                if (refined.strength + 1.0E-12 < threshold) continue;
                AstrocraftTimeOverrideState.enable(refined.time, "pseclipse-cache-refined");
                if (kind == AstrocraftEclipseFinder.Kind.SOLAR) {
                    AstrocraftTimeOverrideState.setForcedStrength(refined.strength, -1.0);
                    AstrocraftEclipseStrengthSync.sendImmediate(client, refined.strength, -1.0);
                } else {
                    AstrocraftTimeOverrideState.setForcedStrength(-1.0, refined.strength);
                    AstrocraftEclipseStrengthSync.sendImmediate(client, -1.0, refined.strength);
                }
                AstrocraftEclipseFinder.forceRebuild();
                try {
                    AstrocraftEclipseTimeStore.recordSuccess(client, kind, refined.time, refined.strength);
                }
                catch (Throwable throwable) {
                }
                if (client != null && client.field_1724 != null) {
                    if (seekTotal) {
                        PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Reused cached TOTAL Astrocraft " + kind + " eclipse (refined): strength=" + refined.strength + ", planetTime=" + refined.time), false);
                        return true;
                    }
                    PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Reused cached Astrocraft " + kind + " eclipse (refined): strength=" + refined.strength + ", planetTime=" + refined.time), false);
                }
                return true;
            }
            // Third chance: a quick grid scan around the first few merged candidates, followed by
            // refinement of the best grid point.
            RefinedCandidate rescued = AstrocraftEclipseLockTask.rescueCachedCandidateQuick(kind, threshold, candidates, seekTotal);
            if (rescued != null && Double.isFinite(rescued.time) && Double.isFinite(rescued.strength)) {
                if (rescued.strength > bestCachedStrength) {
                    bestCachedStrength = rescued.strength;
                    bestCachedTime = rescued.time;
                }
                if (rescued.strength + 1.0E-12 >= threshold) {
                    AstrocraftTimeOverrideState.enable(rescued.time, "pseclipse-cache-rescued");
                    if (kind == AstrocraftEclipseFinder.Kind.SOLAR) {
                        AstrocraftTimeOverrideState.setForcedStrength(rescued.strength, -1.0);
                        AstrocraftEclipseStrengthSync.sendImmediate(client, rescued.strength, -1.0);
                    } else {
                        AstrocraftTimeOverrideState.setForcedStrength(-1.0, rescued.strength);
                        AstrocraftEclipseStrengthSync.sendImmediate(client, -1.0, rescued.strength);
                    }
                    AstrocraftEclipseFinder.forceRebuild();
                    try {
                        AstrocraftEclipseTimeStore.recordSuccess(client, kind, rescued.time, rescued.strength);
                    }
                    catch (Throwable throwable) {
                    }
                    if (client != null && client.field_1724 != null) {
                        if (seekTotal) {
                            PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Reused cached TOTAL Astrocraft " + kind + " eclipse (delta rescue): strength=" + rescued.strength + ", planetTime=" + rescued.time), false);
                        } else {
                            PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Reused cached Astrocraft " + kind + " eclipse (delta rescue): strength=" + rescued.strength + ", planetTime=" + rescued.time), false);
                        }
                    }
                    return true;
                }
            }
            // outSeed is filled only after every lock attempt failed; start and step use it as the
            // search center.
            if (outSeed != null && Double.isFinite(bestCachedTime) && Double.isFinite(bestCachedStrength)) {
                outSeed.set(bestCachedTime, bestCachedStrength);
            }
            if (client != null && client.field_1724 != null) {
                // Each diagnostic is read in its own try, so a failing lookup leaves only its
                // default (-1, on, off or empty) in the message.
                int fileScale = -1;
                try {
                    fileScale = AstrocraftConfigCompat.getRawDiameterScaleOr(-1);
                }
                catch (Throwable throwable) {
                }
                boolean moonDeScaling = true;
                try {
                    moonDeScaling = PseClientConfig.isMoonDeScalingEnabled();
                }
                catch (Throwable throwable) {
                }
                boolean sizeSync = false;
                try {
                    sizeSync = AstrocraftDiameterScaleSync.isEnabled();
                }
                catch (Throwable throwable) {
                }
                String epochDbg = "";
                try {
                    epochDbg = AstrocraftEclipseTimeStore.getEpochDebugSummary(client);
                }
                catch (Throwable throwable) {
                }
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Cached " + kind + " eclipse times failed validation (bestCachedStrength=" + bestCachedStrength + " at planetTime=" + bestCachedTime + ", threshold=" + threshold + ", candidates=" + totalCandidates + ", tooWeak=" + tooWeakCandidates + ", invalid=" + invalidCandidates + ", broken=" + brokenCandidates + ", diameterScale(file)=" + fileScale + ", sizeSync=" + (sizeSync ? "on" : "off") + ", moonDeScaling=" + (moonDeScaling ? "on" : "off") + ", " + epochDbg + "). Falling back to search..."), false);
            }
            return false;
        }
        catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Scans a grid around each of the first 2 candidates (±0.5 in steps of 0.04, about 26 samples
     * each), or the first 4 in total mode (±1.0 in steps of 0.02, about 101 samples). It keeps the
     * strongest finite sample, then refines it. Returns null when no sample is finite.
     */
    private static RefinedCandidate rescueCachedCandidateQuick(AstrocraftEclipseFinder.Kind kind, double threshold, List<Double> candidates, boolean seekTotal) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        double bestTime = Double.NaN;
        double bestStrength = Double.NEGATIVE_INFINITY;

        double halfRange = seekTotal ? 1.0 : 0.5;
        double step = seekTotal ? 0.02 : 0.04;
        int maxSeeds = Math.min(candidates.size(), seekTotal ? 4 : 2);
        for (int i = 0; i < maxSeeds; ++i) {
            Double baseBoxed = candidates.get(i);
            if (baseBoxed == null) continue;
            double base = baseBoxed;
            if (!Double.isFinite(base)) continue;
            for (double delta = -halfRange; delta <= halfRange + 1.0E-12; delta += step) {
                double t = base + delta;
                double s;
                try {
                    s = AstrocraftEclipseFinder.evaluateStrength(kind, t);
                }
                catch (Throwable ignored) {
                    continue;
                }
                if (!Double.isFinite(s) || !(s > bestStrength)) continue;
                bestStrength = s;
                bestTime = t;
            }
        }
        if (!Double.isFinite(bestTime) || !Double.isFinite(bestStrength)) {
            return null;
        }
        RefinedCandidate refined = AstrocraftEclipseLockTask.refineCachedCandidate(kind, bestTime, seekTotal);
        // The refined point replaces the grid point only if it is at least as strong.
        if (refined != null && Double.isFinite(refined.time) && Double.isFinite(refined.strength) && refined.strength >= bestStrength) {
            return refined;
        }
        return new RefinedCandidate(bestTime, bestStrength);
    }

    /**
     * Prepares total-mode state. The first call backs up the diameter scale (14 if the file can't
     * be read), Moon de-scaling and sun scaling. Every call then applies ritualSunDescaleMode to
     * the runtime Moon de-scaling override, sets the ritual diameter override clamped to
     * 1..100,000, and runs one sync tick. Each stage has its own try, so a failure in one does not
     * skip the others.
     */
    private static void ensureTotalityPrereqs(class_310 client) {
        if (client == null) {
            return;
        }
        try {
            PseClientConfig.Data cfg = PseClientConfig.get();
            // Guarded by ritualTweaksHaveBackup, so repeated searches never overwrite the backup
            // with values already changed by an earlier search.
            if (!cfg.ritualTweaksHaveBackup) {
                int baseline = AstrocraftConfigCompat.readRawDiameterScaleFromConfigFileOr(14);
                cfg.ritualTweaksBackupDiameterScale = baseline;
                cfg.ritualTweaksBackupMoonDeScaling = cfg.enableMoonDeScaling;
                cfg.ritualTweaksBackupSunScaling = cfg.enableSolarApocalypseSunScaling;
                cfg.ritualTweaksHaveBackup = true;
            }
        }
        catch (Throwable throwable) {
        }
        try {
            int desired;
            PseClientConfig.Data cfg = PseClientConfig.get();
            boolean descaleMode = cfg.ritualSunDescaleMode;
            try {
                PseClientConfig.setRuntimeMoonDeScalingOverride(descaleMode);
            }
            catch (Throwable throwable) {
            }
            // Descale mode also turns sun scaling on in the config and pushes it to runtime;
            // otherwise sun scaling is left as it is.
            if (descaleMode) {
                try {
                    cfg.enableSolarApocalypseSunScaling = true;
                    PseClientConfig.applyToRuntime();
                }
                catch (Throwable ignored) {}
            }
            desired = descaleMode ? cfg.ritualSunDescaleDiameterScale : cfg.ritualAstrocraftDiameterScale;
            if (desired < 1) {
                desired = 1;
            }
            if (desired > 100_000) {
                desired = 100_000;
            }
            AstrocraftDiameterScaleSync.setRitualDiameterScaleOverride(desired);
        }
        catch (Throwable ignored) {
        }
        try {
            AstrocraftDiameterScaleSync.tick(client);
        }
        catch (Throwable throwable) {
        }
    }

    /**
     * Hill-climbs from seedTime by probing left, then right, of the current best and halving the
     * step after each pair. Total mode starts at 0.2 for 40 probes (20 pairs, last step about
     * 3.8e-7); otherwise it starts at 0.08 for 16 probes (8 pairs, last step 6.25e-4). Returns
     * null if the seed itself is non-finite or anything throws.
     */
    private static RefinedCandidate refineCachedCandidate(AstrocraftEclipseFinder.Kind kind, double seedTime, boolean seekTotal) {
        try {
            double bestTime = seedTime;
            double bestStrength = AstrocraftEclipseFinder.evaluateStrength(kind, seedTime);
            if (!Double.isFinite(bestStrength)) {
                return null;
            }
            double step = seekTotal ? 0.2 : 0.08;
            int maxIterations = seekTotal ? 40 : 16;
            boolean left = true;
            for (int iter = 0; iter < maxIterations; ++iter) {
                double t = bestTime + (left ? -step : step);
                left = !left;
                double s = AstrocraftEclipseFinder.evaluateStrength(kind, t);
                // Unlike step's refinement, a NaN probe here still counts toward the limit and
                // flips the side.
                if (Double.isFinite(s) && s > bestStrength) {
                    bestStrength = s;
                    bestTime = t;
                }
                if (left) {
                    step *= 0.5;
                    if (step < 1.0E-7) {
                        break;
                    }
                }
            }
            return new RefinedCandidate(bestTime, bestStrength);
        }
        catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Threshold used whenever minStrength is negative: 0.999999 if the config cannot be read, and
     * always clamped to 0..1.
     */
    private static double getRitualTotalityThreshold() {
        double v;
        try {
            v = PseCommonConfig.get().ritualTotalityThreshold;
        }
        catch (Throwable ignored) {
            v = 0.999999;
        }
        return AstrocraftEclipseLockTask.clamp01(v);
    }

    /**
     * Advances every slot on each call. The three slots are read once into locals, so the rest of
     * the call works on the same tasks even if a slot changes. When client.field_1724 is null,
     * every slot is torn down instead of stepped.
     */
    public static void tick(class_310 client) {
        if (client == null) {
            return;
        }
        AstrocraftEclipseLockTask task = active;
        AstrocraftEclipseLockTask col = collector;
        PresetBuildTask presets = presetBuild;
        if (client.field_1724 == null) {
            // Before the slots are emptied, an owned override is released and the batches of both
            // tasks are closed.
            if (task != null && task.ownsOverride) {
                AstrocraftTimeOverrideState.disable();
                AstrocraftEclipseFinder.forceRebuild();
            }
            if (task != null) {
                task.closeBatchIfNeeded();
            }
            if (col != null) {
                col.closeBatchIfNeeded();
            }
            active = null;
            collector = null;
            AstrocraftEclipseLockTask.clearHud();
            if (presets != null) {
                presets.cancel(client, "player-null");
            }
            presetBuild = null;
            return;
        }
        if (task != null) {
            boolean done = false;
            // When the stride skips a call, no evaluations run, but an override-owning task still
            // gets the rebuild below.
            if (task.shouldStepThisTick()) {
                int evalsPerTick = task.computeAdaptiveEvalsPerTick(client);
                done = task.step(client, evalsPerTick);
            }
            // forceRebuild runs on every call while the task owns the override, whether or not it
            // stepped.
            if (task.ownsOverride) {
                try {
                    AstrocraftEclipseFinder.forceRebuild();
                }
                catch (Throwable throwable) {
                }
            }
            if (done) {
                task.closeBatchIfNeeded();
                active = null;
                AstrocraftEclipseLockTask.clearHud();
            }
        }
        if (col != null) {
            boolean done = false;
            if (col.shouldStepThisTick()) {
                int evalsPerTick = col.computeAdaptiveEvalsPerTick(client);
                // Collectors flagged with ritualSizingScope step inside the temporary diameter and
                // Moon de-scaling scope; the hard rebuild runs only on calls where the collector
                // stepped.
                done = col.ritualSizingScope ? col.stepWithRitualSizingScope(client, evalsPerTick) : col.step(client, evalsPerTick);
                try {
                    AstrocraftEclipseFinder.forceHardRebuild();
                }
                catch (Throwable ignored) {
                    try {
                        AstrocraftEclipseFinder.forceRebuild();
                    }
                    catch (Throwable throwable) {}
                }
            }
            if (done) {
                col.closeBatchIfNeeded();
                collector = null;
                AstrocraftEclipseLockTask.clearHud();
            }
        }
        if (presets != null) {
            boolean done = presets.tick(client);
            if (done) {
                presetBuild = null;
            }
        }
    }

    @Environment(value=EnvType.CLIENT)
    private static final class PresetBuildTask {
        private final AstrocraftEclipseFinder.Kind kind;
        private final boolean seekTotal;
        private final double threshold;
        private final List<Integer> scales;
        private final int countPerScale;
        /**
         * Sync flag and ritual diameter override from before the build; restoreState puts them
         * back, and an override of zero or less is cleared rather than set.
         */
        private final boolean prevSyncEnabled;
        private final int prevOverride;
        private boolean batchOpen;
        private int scaleIndex;
        private int totalRecorded;
        private AstrocraftEclipseLockTask worker;
        private int activeScale;

        private PresetBuildTask(AstrocraftEclipseFinder.Kind kind, double minStrength, List<Integer> scales, int countPerScale) {
            this.kind = kind;
            this.seekTotal = minStrength < 0.0;
            this.threshold = this.seekTotal ? AstrocraftEclipseLockTask.getRitualTotalityThreshold() : AstrocraftEclipseLockTask.clamp01(minStrength);
            this.scales = new ArrayList<Integer>(scales);
            // Clamped to 1..64, so 100 becomes 64.
            this.countPerScale = Math.min(64, Math.max(1, countPerScale));
            this.prevSyncEnabled = AstrocraftDiameterScaleSync.isEnabled();
            this.prevOverride = AstrocraftDiameterScaleSync.getRitualDiameterScaleOverrideOrMinusOne();
            // If beginBatch throws, batchOpen stays false and restoreState will not call endBatch.
            try {
                AstrocraftEclipseTimeStore.beginBatch();
                this.batchOpen = true;
            }
            catch (Throwable ignored) {
                this.batchOpen = false;
            }
            try {
                AstrocraftDiameterScaleSync.setEnabled(true);
            }
            catch (Throwable throwable) {
            }
        }

        /**
         * Returns true once the build is over. Each call either prepares the next scale's worker
         * or steps the current one by COLLECTOR_EVALS_PER_TICK; a worker that reports done adds
         * its count and moves scaleIndex on.
         */
        private boolean tick(class_310 client) {
            if (client == null) {
                this.cancel(null, "client-null");
                return true;
            }
            // All scales processed: state is restored and the total reported once.
            if (this.scaleIndex >= this.scales.size()) {
                this.finish(client);
                return true;
            }
            if (this.worker == null) {
                // Each scale value is clamped to 1..100,000 before use.
                int desired = Math.max(1, Math.min(100_000, this.scales.get(this.scaleIndex)));
                this.activeScale = desired;
                try {
                    AstrocraftDiameterScaleSync.setRitualDiameterScaleOverride(desired);
                }
                catch (Throwable throwable) {
                }
                try {
                    AstrocraftEclipseFinder.forceHardRebuild();
                }
                catch (Throwable ignored) {
                    try {
                        AstrocraftEclipseFinder.forceRebuild();
                    }
                    catch (Throwable throwable) {}
                }
                AstrocraftEclipseFinder.Result current = AstrocraftEclipseFinder.getCurrentPlanetTime();
                // A scale whose planet time cannot be read is skipped without recording anything.
                if (!current.ok()) {
                    ++this.scaleIndex;
                    return false;
                }
                this.worker = new AstrocraftEclipseLockTask(this.kind, this.threshold, this.seekTotal, current.lockedTime());
                this.worker.findManyRemaining = this.countPerScale;
                this.worker.findManyCollectOnly = true;
                this.worker.ownsOverride = false;
                // The worker owns neither the override nor the batch; the builder holds the batch
                // and ends it in restoreState.
                this.worker.batchOpen = false;
                this.worker.allowProgressMessages = false;

                if (client.field_1724 != null) {
                    PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Presets: diameterScale=" + desired + " -> collecting " + this.countPerScale + " " + this.kind + " eclipse(s)..."), false);
                }
            }
            // A fixed 6 evaluations per call; no stride or FPS adjustment applies to the worker.
            boolean done = this.worker.step(client, COLLECTOR_EVALS_PER_TICK);
            if (done) {
                // The recorded count is what the worker no longer needs: 8 requested with 3
                // remaining gives 5.
                int recorded = Math.max(0, this.countPerScale - this.worker.findManyRemaining);
                this.totalRecorded += recorded;
                if (client.field_1724 != null) {
                    PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Presets: diameterScale=" + this.activeScale + " -> recorded " + recorded + "/" + this.countPerScale + " " + this.kind + " eclipse(s). RemainingProfiles=" + Math.max(0, this.scales.size() - (this.scaleIndex + 1))), false);
                }
                this.worker = null;
                ++this.scaleIndex;
            }
            return false;
        }

        private void finish(class_310 client) {
            this.restoreState();
            if (client != null && client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Preset build complete. Total recorded=" + this.totalRecorded + ". File: config/plaguedsuneclipse/astrocraft.eclipses.json"), false);
            }
        }

        private void cancel(class_310 client, String reason) {
            this.restoreState();
            if (client != null && client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Preset build cancelled" + (reason == null ? "" : ": " + reason)), false);
            }
        }

        /**
         * Used by both finish and cancel; batchOpen guards endBatch, so a second call does not end
         * the batch twice.
         */
        private void restoreState() {
            try {
                if (this.prevOverride > 0) {
                    AstrocraftDiameterScaleSync.setRitualDiameterScaleOverride(this.prevOverride);
                } else {
                    AstrocraftDiameterScaleSync.clearRitualDiameterScaleOverride();
                }
            }
            catch (Throwable throwable) {
            }
            try {
                AstrocraftDiameterScaleSync.setEnabled(this.prevSyncEnabled);
            }
            catch (Throwable throwable) {
            }
            if (this.batchOpen) {
                try {
                    AstrocraftEclipseTimeStore.endBatch();
                }
                catch (Throwable throwable) {
                }
                this.batchOpen = false;
            }
        }
    }

    @Environment(value=EnvType.CLIENT)
    private static final class RefinedCandidate {
        final double time;
        final double strength;

        private RefinedCandidate(double time, double strength) {
            this.time = time;
            this.strength = strength;
        }
    }

    @Environment(value=EnvType.CLIENT)
    private static enum Phase {
        WARMUP,
        COARSE,
        REFINE;

    }

    private final AstrocraftEclipseFinder.Kind kind;
    /**
     * Holds the effective threshold the starters pass in (a clamped request or the totality
     * threshold), never the raw negative value.
     */
    private final double minStrength;

    // Total Search mode: windows that miss the totality threshold are not treated as failures;
    // the search automatically advances forward in time until a Total eclipse is found.
    private final boolean seekTotal;

    /**
     * True when this task enabled the time override itself. finish clears it on a successful lock
     * so the override stays, and releaseOwnedOverride, cancel and tick read it to decide whether
     * to disable the override.
     */
    private boolean ownsOverride;
    // If set, restore the Moon de-scaling runtime override when the task is cancelled.
    private boolean restoreMoonDeScalingOverrideOnCancel;
    /**
     * Runtime Moon de-scaling override from before total mode changed it; a null value is restored
     * as null.
     */
    private Boolean restoreMoonDeScalingOverrideValue;
    /**
     * True when this task must end the store batch; closeBatchIfNeeded clears it, so endBatch runs
     * at most once.
     */
    private boolean batchOpen;
    /**
     * Gates only the periodic HUD progress text in step; finish's PseDebugText messages are not
     * gated by it.
     */
    private boolean allowProgressMessages = true;
    /**
     * Times still to record in collect mode; finish decrements it and ends the task at zero.
     */
    private int findManyRemaining;
    /**
     * When true, finish records the time and moves on instead of locking, and step skips both
     * cache checks.
     */
    private boolean findManyCollectOnly;
    private Phase phase = Phase.COARSE;
    /**
     * WARMUP calls left; it only counts down on calls where step actually runs.
     */
    private int warmupTicksRemaining;
    private boolean warmupTriedCache;
    /**
     * COARSE window: samples run from centerTime - halfWindow to centerTime + halfWindow at
     * spacing step, with index counting samples from 0 to totalSteps.
     */
    private double centerTime;
    private double halfWindow;
    private double step;
    private int index;
    private int totalSteps;
    /**
     * REFINE state: current probe offset, completed pairs, pair limit, which side comes next, and
     * whether the current pair improved bestTime.
     */
    private double refineStep;
    private int refineIteration;
    private int refineMaxIterations;
    private boolean refineLeftNext;
    private boolean refinePairImproved;
    private int refineNoImprovePairs;
    private long oscBestKey1 = Long.MIN_VALUE;
    private long oscBestKey2 = Long.MIN_VALUE;
    private int oscAbaHits;
    private boolean microProbePending;
    /**
     * Micro-probe state: base time and strength, spacing, number of doublings, next side, samples
     * taken per side, and for each side whether a change was found, its strength delta and its
     * time.
     */
    private double microProbeBaseTime;
    private double microProbeBaseStrength;
    private double microProbeStep;
    private int microProbeStepExpands;
    private boolean microProbeNextPlus = true;
    private int microProbePlusN;
    private int microProbeMinusN;
    private boolean microProbePlusFound;
    private boolean microProbeMinusFound;
    private double microProbePlusDelta = Double.NaN;
    private double microProbeMinusDelta = Double.NaN;
    private double microProbePlusTime = Double.NaN;
    private double microProbeMinusTime = Double.NaN;
    /**
     * Best in the current window; finish and resetWindow reset it when moving on.
     */
    private double bestTime;
    private double bestStrength;
    /**
     * Best across windows; total-mode advances keep it for the progress text, while resetWindow
     * resets it too.
     */
    private double globalBestTime;
    private double globalBestStrength;
    /**
     * Strength keyed by quantized time; only finite values are stored, and the map is cleared once
     * it holds more than 4096 entries.
     */
    private HashMap<Long, Double> evalCache;
    /**
     * Quantized times this collector already recorded; finish creates the set if it is null.
     */
    private HashSet<Long> findManySeen;
    /**
     * Count of consecutive duplicates, which lengthens the next jump.
     */
    private int duplicateSkipsInRow;
    /**
     * Set by seedSearchFromFailedCache; together with needsDirectionProbe it triggers the
     * two-sided probe that picks coarsePreferredSign.
     */
    private boolean hasSeededCenter;
    private boolean needsDirectionProbe;
    private double probePlusStrength = Double.NaN;
    private double probeMinusStrength = Double.NaN;
    /**
     * +1 scans the plus side first in each outward pair, -1 the minus side.
     */
    private int coarsePreferredSign = 1;
    /**
     * Evaluation count, cached lookups included; the HUD refreshes when it is a multiple of 50.
     */
    private int evals;
    private double lastEvalTime = Double.NaN;
    private double lastEvalStrength = Double.NaN;
    /**
     * Current per-tick budget, and a call counter that allows a mid-range increase only on every
     * other call.
     */
    private int adaptiveEvalsPerTick;
    private int adaptiveBudgetTick;
    /** Background/non-interactive collectors can disable dynamic budget and keep a steadier pace. */
    private boolean dynamicFpsBudgetEnabled = true;
    /**
     * Budget bounds from configureAdaptiveBudget; -1 means the mode defaults apply.
     */
    private int adaptiveMinOverride = -1;
    private int adaptiveMaxOverride = -1;
    /**
     * The task steps once every tickStride calls; tickStrideCounter counts the calls in between.
     */
    private int tickStride = 1;
    private int tickStrideCounter;
    /** When true, steps run inside a scope that temporarily disables Moon de-scaling and applies ritualSizingDiameterScale. */
    private boolean ritualSizingScope;
    /** If in range, used as the ritual diameterScale for this task's evaluation scope. */
    private int ritualSizingDiameterScale = -1;

    /** Optional snapshot metadata override used in non-interactive collection modes. */
    private AstrocraftEclipseTimeStore.ProfileMeta recordMetaOverride;

    /**
     * Best strengths start at -1, so any finite sample becomes the best. A total task created
     * before the first warmup completes starts in WARMUP with zero calls left unless the caller
     * sets more.
     */
    private AstrocraftEclipseLockTask(AstrocraftEclipseFinder.Kind kind, double minStrength, boolean seekTotal, double centerTime) {
        this.kind = kind;
        this.minStrength = minStrength;
        this.seekTotal = seekTotal;
        this.centerTime = centerTime;
        this.bestTime = centerTime;
        this.bestStrength = -1.0;
        this.globalBestTime = centerTime;
        this.globalBestStrength = -1.0;
        this.adaptiveEvalsPerTick = seekTotal ? TOTAL_EVALS_PER_TICK : DEFAULT_EVALS_PER_TICK;
        this.evalCache = new HashMap<>();
        // findManyRemaining is still 0 here, so the set starts null; finish creates it when first
        // needed.
        this.findManySeen = this.findManyRemaining > 0 ? new HashSet<Long>() : null;
        Phase firstPhase = this.seekTotal && !totalityWarmupDone ? Phase.WARMUP : Phase.COARSE;
        this.setPhase(firstPhase);
    }

    /**
     * Variant of {@link #step(class_310, int)} that applies a "ritual sizing scope"
     * (temporary Moon de-scaling disable + temporary diameterScale) around the step.
     */
    private boolean stepWithRitualSizingScope(class_310 client, int evalsPerTick) {
        // A scale of 0 or less, or of 100,000 or more, means no scope: plain step.
        int desired = this.ritualSizingDiameterScale;
        if (desired <= 0 || desired >= 100_000) {
            return this.step(client, evalsPerTick);
        }

        Boolean prevMoonDeScalingOverride = null;

        Object astrocraftCfg = null;
        Field diameterField = null;
        Object prevDiameterObj = null;

        // Sets the runtime Moon de-scaling override to false and, through reflection, writes
        // desired into the diameterScale field of the astrocraft mod's CONFIG object, as int,
        // double or boxed value. If reflection fails the config is left unchanged and the step
        // still runs.
        try {
            try {
                prevMoonDeScalingOverride = PseClientConfig.getRuntimeMoonDeScalingOverride();
            }
            catch (Throwable ignored) {}

            try {
                PseClientConfig.setRuntimeMoonDeScalingOverride(false);
            }
            catch (Throwable ignored) {}

            try {
                if (FabricLoader.getInstance().isModLoaded("astrocraft")) {
                    Class<?> configHelper = Class.forName("mod.lwhrvw.astrocraft.Astrocraft");
                    Field configField = configHelper.getDeclaredField("CONFIG");
                    configField.setAccessible(true);
                    Object cfg = configField.get(null);
                    if (cfg != null) {
                        astrocraftCfg = cfg;
                        diameterField = cfg.getClass().getDeclaredField("diameterScale");
                        diameterField.setAccessible(true);
                        prevDiameterObj = diameterField.get(cfg);
                        if (diameterField.getType() == Integer.TYPE) {
                            diameterField.setInt(cfg, desired);
                        } else if (diameterField.getType() == Double.TYPE) {
                            diameterField.setDouble(cfg, desired);
                        } else {
                            diameterField.set(cfg, desired);
                        }
                    }
                }
            }
            catch (Throwable ignored) {}

            return this.step(client, evalsPerTick);
        }
        finally {
            try {
                // The old value is written back only if it was read; if it was null, the field
                // keeps desired.
                if (astrocraftCfg != null && diameterField != null && prevDiameterObj != null) {
                    if (diameterField.getType() == Integer.TYPE && prevDiameterObj instanceof Number) {
                        Number n = (Number) prevDiameterObj;
                        diameterField.setInt(astrocraftCfg, n.intValue());
                    } else if (diameterField.getType() == Double.TYPE && prevDiameterObj instanceof Number) {
                        Number n = (Number) prevDiameterObj;
                        diameterField.setDouble(astrocraftCfg, n.doubleValue());
                    } else {
                        diameterField.set(astrocraftCfg, prevDiameterObj);
                    }
                }
            }
            catch (Throwable ignored) {}

            try {
                // The earlier override, including null, is put back even if the step threw.
                PseClientConfig.setRuntimeMoonDeScalingOverride(prevMoonDeScalingOverride);
            }
            catch (Throwable ignored) {}
        }
    }

    /** Allows callers to tune adaptive budget behavior per task (useful for background collectors). */
    void configureAdaptiveBudget(int minEvalsPerTick, int maxEvalsPerTick, int initialEvalsPerTick) {
        // Bounds are normalized: min at least 1, max at least min, and the initial budget clamped
        // into [min, max]; (0, 0, 5) becomes min 1, max 1, budget 1.
        this.adaptiveMinOverride = Math.max(1, minEvalsPerTick);
        this.adaptiveMaxOverride = Math.max(this.adaptiveMinOverride, maxEvalsPerTick);
        this.adaptiveEvalsPerTick = Math.max(this.adaptiveMinOverride, Math.min(this.adaptiveMaxOverride, initialEvalsPerTick));
    }

    /** Enables or disables the FPS-based adaptive evaluation budget. */
    void setDynamicFpsBudgetEnabled(boolean enabled) {
        this.dynamicFpsBudgetEnabled = enabled;
    }

    /** Allows low-priority collectors to run every N ticks while active searches can still use every tick. */
    void setTickStride(int stride) {
        this.tickStride = Math.max(1, stride);
    }

    /**
     * With stride 2, the first call raises the counter to 1 and skips; the second reaches 2,
     * resets it and steps.
     */
    private boolean shouldStepThisTick() {
        int stride = Math.max(1, this.tickStride);
        if (stride == 1) {
            return true;
        }
        ++this.tickStrideCounter;
        if (this.tickStrideCounter >= stride) {
            this.tickStrideCounter = 0;
            return true;
        }
        return false;
    }

    /**
     * Starts the coarse scan at the strongest cached time, takes its strength as the current best
     * and caches it under its quantized key. index is set to 1 so the center is not sampled again,
     * and a direction probe is requested.
     */
    private void seedSearchFromFailedCache(double seedTime, double seedStrength) {
        if (!Double.isFinite(seedTime) || !Double.isFinite(seedStrength)) {
            return;
        }
        this.hasSeededCenter = true;
        this.centerTime = seedTime;
        this.bestTime = seedTime;
        this.bestStrength = seedStrength;
        this.globalBestTime = seedTime;
        this.globalBestStrength = seedStrength;
        if (this.evalCache != null && Double.isFinite(seedStrength)) {
            this.evalCache.put(this.quantizeTime(seedTime), seedStrength);
        }
        this.setPhase(Phase.COARSE);
        this.index = 1;
        this.needsDirectionProbe = true;
        this.probePlusStrength = Double.NaN;
        this.probeMinusStrength = Double.NaN;
        this.coarsePreferredSign = 1;
    }

    /**
     * Warns only for solar requests above 0 when sun scaling and Moon compensation are both on and
     * the runtime diameter scale exceeds the baseline. The best reachable strength is estimated as
     * (baseline / current)²: baseline 14 and current 28 give 0.25, so a threshold of 0.5 triggers
     * the warning. Any lookup failure skips the warning.
     */
    private static void maybeWarnImpossibleStrength(class_310 client, AstrocraftEclipseFinder.Kind kind, double threshold) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        if (kind != AstrocraftEclipseFinder.Kind.SOLAR) {
            return;
        }
        if (!(threshold > 0.0)) {
            return;
        }
        boolean sunScaling = false;
        boolean moonComp = false;
        try {
            PseClientConfig.Data cfg = PseClientConfig.get();
            sunScaling = cfg.enableSolarApocalypseSunScaling;
            moonComp = PseClientConfig.isMoonDeScalingEnabled();
        }
        catch (Throwable ignored) {
            return;
        }
        if (!sunScaling || !moonComp) {
            return;
        }
        int currentScale = -1;
        try {
            currentScale = AstrocraftEclipseTimeStore.getCurrentRuntimeMeta(client).diameterScale();
        }
        catch (Throwable ignored) {
            return;
        }
        if (currentScale <= 0) {
            return;
        }
        int baseline = -1;
        try {
            baseline = AstrocraftConfigCompat.getRawDiameterScaleOr(currentScale);
        }
        catch (Throwable ignored) {
            baseline = currentScale;
        }
        if (baseline <= 0) {
            baseline = currentScale;
        }
        if (currentScale <= baseline) {
            return;
        }

        double estimatedMax = (double)baseline / (double)currentScale;
        estimatedMax *= estimatedMax;
        if (!Double.isFinite(estimatedMax)) {
            return;
        }
        if (estimatedMax > 1.0) {
            estimatedMax = 1.0;
        }
        if (estimatedMax < 0.0) {
            estimatedMax = 0.0;
        }
        if (threshold > estimatedMax + 1.0E-6) {
            PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] WARNING: Requested solar eclipse strength=" + threshold + " may be impossible right now because the sun is larger than the moon (Solar Apocalypse sun scaling + moon compensation). " + "estimatedMax\u2248" + estimatedMax + " (diameterScale current=" + currentScale + ", baseline=" + baseline + ")"), false);
        }
    }

    /**
     * Non-finite times and overflowing products both map to key 0.
     */
    private long quantizeTime(double time) {
        if (!Double.isFinite(time)) {
            return 0L;
        }
        double scaled = time * FIND_MANY_DEDUP_QUANT;
        if (!Double.isFinite(scaled)) {
            return 0L;
        }
        return Math.round(scaled);
    }

    /**
     * Any time that rounds to a cached key returns the stored strength without evaluating, so two
     * times closer than the quantization step can get the same value. lastEvalTime and
     * lastEvalStrength feed the HUD text.
     */
    private double evaluateStrengthCached(AstrocraftEclipseFinder.Kind kind, double time) {
        this.lastEvalTime = time;
        if (this.evalCache == null) {
            double s = AstrocraftEclipseFinder.evaluateStrength(kind, time);
            this.lastEvalStrength = s;
            return s;
        }
        long key = this.quantizeTime(time);
        Double cached = this.evalCache.get(key);
        if (cached != null) {
            this.lastEvalStrength = cached;
            return cached;
        }
        double s = AstrocraftEclipseFinder.evaluateStrength(kind, time);
        this.lastEvalStrength = s;
        if (Double.isFinite(s)) {
            // Clearing the whole map before the insert keeps it at no more than 4097 entries.
            if (this.evalCache.size() > 4096) {
                this.evalCache.clear();
            }
            this.evalCache.put(key, s);
        }
        return s;
    }

    private static String fmt6(double v) {
        if (!Double.isFinite(v)) {
            return "?";
        }
        return String.format(Locale.ROOT, "%.6f", v);
    }

    private static String fmtTime9(double v) {
        if (!Double.isFinite(v)) {
            return "?";
        }
        return String.format(Locale.ROOT, "%.9f", v);
    }

    /**
     * Without overrides, the floor is 2 (3 in total mode) and the cap is 12 (14 in total mode).
     * With FPS-based budgeting off, the budget just stays where it is, clamped to [1, max].
     */
    private int computeAdaptiveEvalsPerTick(class_310 client) {
        int baseMin = this.adaptiveMinOverride > 0 ? this.adaptiveMinOverride : (this.seekTotal ? TOTAL_EVALS_PER_TICK : DEFAULT_EVALS_PER_TICK);
        int max = this.adaptiveMaxOverride > 0 ? this.adaptiveMaxOverride : (this.seekTotal ? 14 : 12);
        ++this.adaptiveBudgetTick;

        if (!this.dynamicFpsBudgetEnabled) {
            this.adaptiveEvalsPerTick = Math.max(1, Math.min(max, this.adaptiveEvalsPerTick));
            return this.adaptiveEvalsPerTick;
        }

        int fps;
        try {
            fps = client.method_47599();
        }
        catch (Throwable ignored) {
            fps = -1;
        }

        int minFps;
        try {
            minFps = PseClientConfig.get().activeSearchMinFps;
        }
        catch (Throwable ignored) {
            minFps = 45;
        }
        // minFps comes from activeSearchMinFps, or 45 if unreadable, and is clamped to 1..1000.
        minFps = Math.max(1, Math.min(1000, minFps));
        if (fps <= 0) {
            // No FPS reading: drift one step toward the base budget.
            if (this.adaptiveEvalsPerTick > baseMin) {
                --this.adaptiveEvalsPerTick;
            } else if (this.adaptiveEvalsPerTick < baseMin) {
                ++this.adaptiveEvalsPerTick;
            }
            this.adaptiveEvalsPerTick = Math.max(1, Math.min(max, this.adaptiveEvalsPerTick));
            return this.adaptiveEvalsPerTick;
        }

        // With minFps 45: below 45 fps the budget drops by 2; at 55 or more it rises by 1; from 48
        // to 54 it rises by 1 on even calls only; from 45 to 47 it holds.
        int LOW = minFps;
        int MID = minFps + 3;
        int HIGH = minFps + 10;
        if (fps < LOW) {
            this.adaptiveEvalsPerTick = Math.max(1, this.adaptiveEvalsPerTick - 2);
        } else if (fps >= HIGH) {
            this.adaptiveEvalsPerTick = Math.min(max, this.adaptiveEvalsPerTick + 1);
        } else if (fps >= MID && (this.adaptiveBudgetTick & 1) == 0) {
            this.adaptiveEvalsPerTick = Math.min(max, this.adaptiveEvalsPerTick + 1);
        }
        this.adaptiveEvalsPerTick = Math.max(1, Math.min(max, this.adaptiveEvalsPerTick));
        return this.adaptiveEvalsPerTick;
    }

    /**
     * Starts a fresh COARSE window at newCenterTime with both the window and global bests reset.
     */
    private void resetWindow(double newCenterTime) {
        this.centerTime = newCenterTime;
        this.bestTime = newCenterTime;
        this.bestStrength = -1.0;
        this.globalBestTime = newCenterTime;
        this.globalBestStrength = -1.0;
        this.setPhase(Phase.COARSE);
    }

    /**
     * Always resets index. COARSE sets the window (±2.0 at 0.01 or 0.05), REFINE resets all refine
     * and micro-probe state, and totalSteps is nonzero only for COARSE.
     */
    private void setPhase(Phase next) {
        this.phase = next;
        this.index = 0;
        if (next == Phase.WARMUP) {
            this.halfWindow = 0.0;
            this.step = 0.0;
            this.totalSteps = 0;
            return;
        }
        if (next == Phase.COARSE) {
            if (this.seekTotal) {
                this.halfWindow = 2.0;
                this.step = 0.01;
            } else {
                this.halfWindow = 2.0;
                this.step = 0.05;
            }
        } else {
            this.halfWindow = 0.0;
            this.step = 0.0;
            this.refineStep = this.seekTotal ? 0.01 : 0.02;
            this.refineIteration = 0;
            this.refineMaxIterations = this.seekTotal ? 14 : 10;
            this.refineLeftNext = true;
            this.refinePairImproved = false;
            this.refineNoImprovePairs = 0;
            this.oscBestKey1 = Long.MIN_VALUE;
            this.oscBestKey2 = Long.MIN_VALUE;
            this.oscAbaHits = 0;
            this.microProbePending = false;
            this.microProbeBaseTime = Double.NaN;
            this.microProbeBaseStrength = Double.NaN;
            this.microProbeStep = MICRO_PROBE_MIN_STEP_YEARS;
            this.microProbeStepExpands = 0;
            this.microProbeNextPlus = true;
            this.microProbePlusN = 0;
            this.microProbeMinusN = 0;
            this.microProbePlusFound = false;
            this.microProbeMinusFound = false;
            this.microProbePlusDelta = Double.NaN;
            this.microProbeMinusDelta = Double.NaN;
            this.microProbePlusTime = Double.NaN;
            this.microProbeMinusTime = Double.NaN;
        }
        // In total mode, ceil(4.0 / 0.01) = 400, so indices 0..400 give 401 samples.
        this.totalSteps = next == Phase.COARSE ? (int)Math.ceil(this.halfWindow * 2.0 / this.step) : 0;
    }

    /**
     * Runs up to evalsPerTick loop iterations and returns true when the task is over. A NaN
     * evaluation returns false at once without advancing the cursor, so the same sample is retried
     * on the next call. Some iterations (direction decision, phase switch, micro-probe verdict)
     * use no evaluation.
     */
    private boolean step(class_310 client, int evalsPerTick) {
        // WARMUP refreshes totality prerequisites, diameter sync and a finder rebuild on every
        // call while warmupTicksRemaining counts down; afterwards it marks warmup done and, for a
        // locking search, tries the cache once.
        if (this.phase == Phase.WARMUP) {
            try {
                AstrocraftEclipseLockTask.ensureTotalityPrereqs(client);
            }
            catch (Throwable throwable) {
            }
            try {
                AstrocraftDiameterScaleSync.tick(client);
            }
            catch (Throwable throwable) {
            }
            try {
                AstrocraftEclipseFinder.forceHardRebuild();
            }
            catch (Throwable ignored) {
                try {
                    AstrocraftEclipseFinder.forceRebuild();
                }
                catch (Throwable throwable) {}
            }
            if (this.warmupTicksRemaining > 0) {
                --this.warmupTicksRemaining;
                return false;
            }
            // Marked done before the cache attempt, so later total searches skip warmup whatever
            // this task's outcome.
            totalityWarmupDone = true;
            if (!this.warmupTriedCache && !this.findManyCollectOnly) {
                this.warmupTriedCache = true;
                CacheSeedOut cacheSeed = new CacheSeedOut();
                if (AstrocraftEclipseLockTask.tryUseCachedLock(client, this.kind, this.minStrength, true, cacheSeed)) {
                    return true;
                }
                // A failed cache still supplies a center: the task switches to a seeded COARSE
                // scan and returns, so the scan starts on the next call.
                if (cacheSeed.hasSeed()) {
                    this.seedSearchFromFailedCache(cacheSeed.time, cacheSeed.strength);
                    return false;
                }
            }
            this.setPhase(Phase.COARSE);
        }
        // Each call of a locking search first checks the store for up to two candidates that meet
        // the threshold, so a time recorded elsewhere can end the search early.
        if (!this.findManyCollectOnly && this.tryUseNewlyRecordedCandidates(client)) {
            return true;
        }
        for (int i = 0; i < evalsPerTick; ++i) {
            if (this.phase == Phase.COARSE) {
                // Seeded searches first evaluate center + step and center - step, one per
                // iteration, and scan the stronger side first; a tie favors plus.
                if (this.needsDirectionProbe && this.hasSeededCenter) {
                    if (this.step > 0.0) {
                        if (!Double.isFinite(this.probePlusStrength)) {
                            this.probePlusStrength = this.evaluateStrengthCached(this.kind, this.centerTime + this.step);
                            ++this.evals;
                            if (!Double.isFinite(this.probePlusStrength)) {
                                return false;
                            }
                            continue;
                        }
                        if (!Double.isFinite(this.probeMinusStrength)) {
                            this.probeMinusStrength = this.evaluateStrengthCached(this.kind, this.centerTime - this.step);
                            ++this.evals;
                            if (!Double.isFinite(this.probeMinusStrength)) {
                                return false;
                            }
                            continue;
                        }
                        double plus = Double.isFinite(this.probePlusStrength) ? this.probePlusStrength : Double.NEGATIVE_INFINITY;
                        double minus = Double.isFinite(this.probeMinusStrength) ? this.probeMinusStrength : Double.NEGATIVE_INFINITY;
                        this.coarsePreferredSign = plus >= minus ? 1 : -1;
                    }
                    this.needsDirectionProbe = false;
                    continue;
                }
                // An index past totalSteps means the whole window has been scanned.
                if (this.index > this.totalSteps) {
                    this.setPhase(Phase.REFINE);
                    continue;
                }
                int k = this.index;
                // Alternate outward from the center: 0, +1, -1, +2, -2, ...
                int offsetIndex = k == 0 ? 0 : ((k & 1) == 1 ? (k + 1) / 2 : -(k / 2));
                // The preferred sign flips which side comes first: with sign -1, index 1 samples
                // centerTime - step.
                if (offsetIndex != 0) {
                    offsetIndex *= this.coarsePreferredSign;
                }
                double t = this.centerTime + offsetIndex * this.step;
                double s = this.evaluateStrengthCached(this.kind, t);
                ++this.evals;
                if (!Double.isFinite(s)) {
                    return false;
                }
                ++this.index;
                if (Double.isFinite(s) && s > this.bestStrength) {
                    this.bestStrength = s;
                    this.bestTime = t;
                    if (s > this.globalBestStrength) {
                        this.globalBestStrength = s;
                        this.globalBestTime = t;
                    }
                    // Reaching the threshold ends the scan at that sample.
                    if (this.bestStrength >= this.minStrength) {
                        return this.finish(client);
                    }
                }
            } else {
                // While a micro-probe is pending, each iteration either settles it or takes one
                // probe sample.
                if (this.microProbePending) {
                    // Verdict: if both sides are weaker, bestTime is a local peak at this scale
                    // and the task finishes; otherwise bestTime moves to the side with the larger
                    // gain. Refinement then resumes with a new pair at the unchanged refineStep.
                    if (this.microProbePlusFound && this.microProbeMinusFound) {
                        boolean plusDec = this.microProbePlusDelta < -MICRO_PROBE_CHANGE_EPS;
                        boolean minusDec = this.microProbeMinusDelta < -MICRO_PROBE_CHANGE_EPS;
                        boolean minusInc = this.microProbeMinusDelta > MICRO_PROBE_CHANGE_EPS;
                        boolean plusInc = this.microProbePlusDelta > MICRO_PROBE_CHANGE_EPS;
                        this.microProbePending = false;
                        if (plusDec && minusDec) {
                            return this.finish(client);
                        }
                        if (plusInc || minusInc) {
                            if (plusInc && (!minusInc || this.microProbePlusDelta >= this.microProbeMinusDelta)) {
                                this.bestTime = this.microProbePlusTime;
                                this.bestStrength = this.microProbeBaseStrength + this.microProbePlusDelta;
                            } else {
                                this.bestTime = this.microProbeMinusTime;
                                this.bestStrength = this.microProbeBaseStrength + this.microProbeMinusDelta;
                            }
                            if (this.bestStrength > this.globalBestStrength) {
                                this.globalBestStrength = this.bestStrength;
                                this.globalBestTime = this.bestTime;
                            }
                            if (this.bestStrength >= this.minStrength) {
                                return this.finish(client);
                            }
                        }
                        this.refineLeftNext = true;
                        this.refinePairImproved = false;
                        continue;
                    }
                    // A side that took 64 samples without a change makes the spacing double and
                    // restarts that side's count; after 6 doublings the probe gives up and finish
                    // decides.
                    boolean plusExhausted = !this.microProbePlusFound && this.microProbePlusN >= MICRO_PROBE_MAX_STEPS_PER_SIDE;
                    boolean minusExhausted = !this.microProbeMinusFound && this.microProbeMinusN >= MICRO_PROBE_MAX_STEPS_PER_SIDE;
                    if (plusExhausted || minusExhausted) {
                        if (this.microProbeStepExpands >= MICRO_PROBE_MAX_STEP_EXPANDS) {
                            this.microProbePending = false;
                            return this.finish(client);
                        }
                        this.microProbeStep *= 2.0;
                        ++this.microProbeStepExpands;
                        if (plusExhausted) {
                            this.microProbePlusN = 0;
                        }
                        if (minusExhausted) {
                            this.microProbeMinusN = 0;
                        }
                    }
                    // Sides alternate, but once a side has found a change only the other side is
                    // probed, and a side at its sample limit hands over to the other.
                    boolean doPlus = this.microProbeNextPlus;
                    if (this.microProbePlusFound) {
                        doPlus = false;
                    } else if (this.microProbeMinusFound) {
                        doPlus = true;
                    }
                    if (doPlus && !this.microProbePlusFound && this.microProbePlusN >= MICRO_PROBE_MAX_STEPS_PER_SIDE) {
                        doPlus = false;
                    }
                    if (!doPlus && !this.microProbeMinusFound && this.microProbeMinusN >= MICRO_PROBE_MAX_STEPS_PER_SIDE) {
                        doPlus = true;
                    }
                    // Sample n on a side lies n + 1 spacings from the base, so the third plus
                    // sample at spacing 1e-6 is base + 3e-6.
                    double t = doPlus ? this.microProbeBaseTime + (this.microProbePlusN + 1) * this.microProbeStep : this.microProbeBaseTime - (this.microProbeMinusN + 1) * this.microProbeStep;
                    double s = this.evaluateStrengthCached(this.kind, t);
                    ++this.evals;
                    if (!Double.isFinite(s)) {
                        return false;
                    }
                    // Strength change relative to the base; the first sample on a side that
                    // differs by more than 1e-12 fixes that side's result.
                    double delta = s - this.microProbeBaseStrength;
                    if (Math.abs(delta) > MICRO_PROBE_CHANGE_EPS) {
                        if (doPlus) {
                            this.microProbePlusFound = true;
                            this.microProbePlusDelta = delta;
                            this.microProbePlusTime = t;
                        } else {
                            this.microProbeMinusFound = true;
                            this.microProbeMinusDelta = delta;
                            this.microProbeMinusTime = t;
                        }
                    }
                    if (doPlus) {
                        ++this.microProbePlusN;
                    } else {
                        ++this.microProbeMinusN;
                    }
                    this.microProbeNextPlus = !this.microProbeNextPlus;
                    continue;
                }
                // Pair limit reached: finish decides with the best found so far.
                if (this.refineIteration >= this.refineMaxIterations) {
                    return this.finish(client);
                }
                // Probes alternate left and right of the current bestTime, which can move between
                // the two probes of a pair.
                double t = this.bestTime + (this.refineLeftNext ? -this.refineStep : this.refineStep);
                double s = this.evaluateStrengthCached(this.kind, t);
                ++this.evals;
                if (!Double.isFinite(s)) {
                    return false;
                }
                this.refineLeftNext = !this.refineLeftNext;
                if (Double.isFinite(s) && s > this.bestStrength) {
                    this.bestStrength = s;
                    this.bestTime = t;
                    this.refinePairImproved = true;
                    if (s > this.globalBestStrength) {
                        this.globalBestStrength = s;
                        this.globalBestTime = t;
                    }
                    if (this.bestStrength >= this.minStrength) {
                        return this.finish(client);
                    }
                }
                // refineLeftNext is true again after the right probe, that is, at the end of a
                // pair.
                if (this.refineLeftNext) {
                    // First pair without improvement: probe tiny steps on both sides before shrinking further.
                    if (!this.refinePairImproved && !this.microProbePending && this.refineNoImprovePairs == 0) {
                        this.microProbePending = true;
                        this.microProbeBaseTime = this.bestTime;
                        this.microProbeBaseStrength = this.bestStrength;
                        this.microProbeStep = MICRO_PROBE_MIN_STEP_YEARS;
                        this.microProbeStepExpands = 0;
                        this.microProbeNextPlus = true;
                        this.microProbePlusN = 0;
                        this.microProbeMinusN = 0;
                        this.microProbePlusFound = false;
                        this.microProbeMinusFound = false;
                        this.microProbePlusDelta = Double.NaN;
                        this.microProbeMinusDelta = Double.NaN;
                        this.microProbePlusTime = Double.NaN;
                        this.microProbeMinusTime = Double.NaN;
                        continue;
                    }
                    // After an improved pair, the counter resets and the step halves: 0.01, 0.005,
                    // 0.0025, and so on.
                    if (!this.refinePairImproved) {
                        ++this.refineNoImprovePairs;
                    } else {
                        this.refineNoImprovePairs = 0;
                    }
                    this.refinePairImproved = false;
                    this.refineStep *= 0.5;
                    ++this.refineIteration;
                }
            }
            // HUD text is refreshed when the evaluation count is a multiple of 50, for tasks that
            // allow progress messages and when client.field_1724 is set.
            if (!this.allowProgressMessages || client.field_1724 == null || this.evals % 50 != 0) continue;
            double shownStrength = Math.max(this.bestStrength, this.globalBestStrength);
            // Shows the greater of the window and global bests, with the matching time.
            double shownTime = this.globalBestStrength >= this.bestStrength ? this.globalBestTime : this.bestTime;
            AstrocraftEclipseLockTask.debugHud(client, "best=" + AstrocraftEclipseLockTask.fmt6(shownStrength) + "@" + AstrocraftEclipseLockTask.fmtTime9(shownTime) + ", cur=" + AstrocraftEclipseLockTask.fmt6(this.lastEvalStrength) + "@" + AstrocraftEclipseLockTask.fmtTime9(this.lastEvalTime) + ", phase=" + this.phase + ", step=" + this.index + "/" + Math.max(1, this.totalSteps));
        }
        return false;
    }

    /**
     * Fetches up to two stored times that meet the threshold, re-evaluates them, and locks the
     * first that still meets it: override enabled at that time, strength forced and sent, store
     * updated. Errors yield false, so the search continues.
     */
    private boolean tryUseNewlyRecordedCandidates(class_310 client) {
        try {
            double threshold = this.minStrength;
            List<Double> candidates = AstrocraftEclipseTimeStore.pickCandidateTimes(client, this.kind, threshold, 2);
            if (candidates == null || candidates.isEmpty()) {
                return false;
            }

            for (Double timeBoxed : candidates) {
                if (timeBoxed == null) continue;
                double t = timeBoxed.doubleValue();
                if (!Double.isFinite(t)) continue;
                double s = AstrocraftEclipseFinder.evaluateStrength(this.kind, t);
                if (!Double.isFinite(s) || s + 1.0E-12 < threshold) continue;

                // Lock onto the newly recorded time.
                AstrocraftTimeOverrideState.enable(t, "pseclipse-fed");
                AstrocraftEclipseStrengthSync.setSearching(client, false);
                if (this.kind == AstrocraftEclipseFinder.Kind.SOLAR) {
                    AstrocraftTimeOverrideState.setForcedStrength(s, -1.0);
                    AstrocraftEclipseStrengthSync.sendImmediate(client, s, -1.0);
                } else {
                    AstrocraftTimeOverrideState.setForcedStrength(-1.0, s);
                    AstrocraftEclipseStrengthSync.sendImmediate(client, -1.0, s);
                }
                AstrocraftEclipseFinder.forceRebuild();
                try {
                    AstrocraftEclipseTimeStore.recordSuccess(client, this.kind, t, s);
                }
                catch (Throwable throwable) {
                }
                if (client.field_1724 != null) {
                    PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Locked Astrocraft " + this.kind + " eclipse from newly-found candidate: strength=" + s + ", planetTime=" + t), false);
                }
                // The task gives up ownership, so the override stays pinned at the locked time.
                this.ownsOverride = false;
                return true;
            }
            return false;
        }
        catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Decides the outcome when a scan or refinement ends or the threshold is reached, returning
     * true when the task is over. Checks in order: a non-total best below 0.02 fails; a total best
     * below the totality threshold moves the window on; a best below minStrength fails; collect
     * mode records or skips a duplicate; otherwise the best time is locked.
     */
    private boolean finish(class_310 client) {
        if (this.bestStrength < MIN_ANY_ECLIPSE && !this.seekTotal) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Failed to find any meaningful " + this.kind + " eclipse in the search window (bestStrength=" + this.bestStrength + ")"), false);
            }
            this.releaseOwnedOverride(client);
            return true;
        }
        if (this.seekTotal && this.bestStrength < AstrocraftEclipseLockTask.getRitualTotalityThreshold()) {
            double windowBest = this.bestStrength;
            // Moves 4.02 forward: from center 10.0, the next window spans 12.02 to 16.02 after the
            // previous 8.0 to 12.0. The global best is kept.
            this.centerTime = this.centerTime + 2.0 + SEEK_TOTAL_ADVANCE + 0.02;
            this.bestTime = this.centerTime;
            this.bestStrength = -1.0;
            this.setPhase(Phase.COARSE);
            AstrocraftEclipseLockTask.debugHud(client, "No natural TOTAL " + this.kind + " yet: best=" + AstrocraftEclipseLockTask.fmt6(Math.max(windowBest, this.globalBestStrength)) + "@" + AstrocraftEclipseLockTask.fmtTime9(this.globalBestTime) + ". Advancing...");
            return false;
        }
        if (this.bestStrength < this.minStrength) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Failed to lock Astrocraft " + this.kind + " eclipse: bestStrength=" + this.bestStrength + " < min=" + this.minStrength), false);
            }
            this.releaseOwnedOverride(client);
            return true;
        }
        if (this.findManyCollectOnly && this.findManyRemaining > 0) {
            boolean seen = false;
            // Duplicates are judged by the quantized key, so a time within about 0.00005 of a
            // recorded one counts as seen.
            long key = this.quantizeTime(this.bestTime);
            if (this.findManySeen == null) {
                this.findManySeen = new HashSet<>();
            }
            if (this.findManySeen.contains(key)) {
                seen = true;
            } else {
                this.findManySeen.add(key);
            }
            if (seen) {
                ++this.duplicateSkipsInRow;
                // Each consecutive duplicate lengthens the jump: one gives 0.85 × 1.35 = 1.1475,
                // three give 0.85 × 2.05 = 1.7425, and from nine on it is capped at 0.85 × 4 =
                // 3.4.
                double advance = FIND_MANY_ADVANCE * Math.min(4.0, 1.0 + this.duplicateSkipsInRow * 0.35);
                this.resetWindow(this.bestTime + advance);
                return false;
            }
            this.duplicateSkipsInRow = 0;
            try {
                if (this.recordMetaOverride != null) {
                    AstrocraftEclipseTimeStore.recordSuccessForMeta(this.recordMetaOverride, this.kind, this.bestTime, this.bestStrength);
                } else {
                    AstrocraftEclipseTimeStore.recordSuccess(client, this.kind, this.bestTime, this.bestStrength);
                }
            }
            catch (Throwable throwable) {
            }
            --this.findManyRemaining;
            if (client.field_1724 != null) {
                if (this.seekTotal) {
                    PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Saved TOTAL Astrocraft " + this.kind + " eclipse (strength=" + this.bestStrength + ", planetTime=" + this.bestTime + "). Remaining=" + this.findManyRemaining), false);
                } else {
                    PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Saved Astrocraft " + this.kind + " eclipse (strength=" + this.bestStrength + ", planetTime=" + this.bestTime + "). Remaining=" + this.findManyRemaining), false);
                }
            }
            if (this.findManyRemaining > 0) {
                // The next window is centered 0.85 after the saved time, so with a half window of
                // 2.0 it still reaches 1.15 before that time; the duplicate check keeps that time
                // from being saved twice.
                this.resetWindow(this.bestTime + FIND_MANY_ADVANCE);
                return false;
            }
            this.releaseOwnedOverride(client);
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Done collecting Astrocraft " + this.kind + " eclipse times."), false);
            }
            return true;
        }
        // Lock path: the override is pinned at bestTime, the searching flag dropped, the measured
        // strength forced and sent, and the time recorded. ownsOverride is cleared at the end, so
        // no later teardown disables the lock.
        AstrocraftTimeOverrideState.enable(this.bestTime, "pseclipse-lock-task");
        try {
            AstrocraftEclipseStrengthSync.setSearching(client, false);
        }
        catch (Throwable throwable) {
        }
        double forcedStrength = this.bestStrength;
        if (this.kind == AstrocraftEclipseFinder.Kind.SOLAR) {
            AstrocraftTimeOverrideState.setForcedStrength(forcedStrength, -1.0);
        } else {
            AstrocraftTimeOverrideState.setForcedStrength(-1.0, forcedStrength);
        }
        AstrocraftEclipseFinder.forceRebuild();
        try {
            if (this.kind == AstrocraftEclipseFinder.Kind.SOLAR) {
                AstrocraftEclipseStrengthSync.sendImmediate(client, forcedStrength, -1.0);
            } else {
                AstrocraftEclipseStrengthSync.sendImmediate(client, -1.0, forcedStrength);
            }
        }
        catch (Throwable throwable) {
        }
        try {
            AstrocraftEclipseTimeStore.recordSuccess(client, this.kind, this.bestTime, this.bestStrength);
        }
        catch (Throwable throwable) {
        }
        if (client.field_1724 != null) {
            if (this.seekTotal) {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Locked TOTAL Astrocraft " + this.kind + " eclipse: strength=" + this.bestStrength + ", planetTime=" + this.bestTime), false);
            } else {
                PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Locked Astrocraft " + this.kind + " eclipse: strength=" + this.bestStrength + ", planetTime=" + this.bestTime), false);
            }
        }
        this.ownsOverride = false;
        return true;
    }

    /** Releases the time override and search state this task started, if it still owns them. */
    private void releaseOwnedOverride(class_310 client) {
        // Acts only while the task owns the override; the searching flag is dropped only in that
        // case too.
        if (this.ownsOverride) {
            AstrocraftTimeOverrideState.disable();
            AstrocraftEclipseFinder.forceRebuild();
            this.ownsOverride = false;
            AstrocraftEclipseStrengthSync.setSearching(client, false);
        }
    }

    private void closeBatchIfNeeded() {
        if (!this.batchOpen) {
            return;
        }
        this.batchOpen = false;
        try {
            AstrocraftEclipseTimeStore.endBatch();
        }
        catch (Throwable throwable) {
        }
    }

    /**
     * One-shot: the flag is cleared first, so a second call does nothing.
     */
    private void restoreMoonDeScalingOverrideIfNeeded() {
        if (!this.restoreMoonDeScalingOverrideOnCancel) {
            return;
        }
        this.restoreMoonDeScalingOverrideOnCancel = false;
        try {
            PseClientConfig.setRuntimeMoonDeScalingOverride(this.restoreMoonDeScalingOverrideValue);
        }
        catch (Throwable throwable) {
        }
        this.restoreMoonDeScalingOverrideValue = null;
    }

    /**
     * NaN passes through unchanged, because both comparisons are false for it.
     */
    private static double clamp01(double value) {
        if (value < 0.0) {
            return 0.0;
        }
        if (value > 1.0) {
            return 1.0;
        }
        return value;
    }

    /**
     * Called right after a search enables its own override: it flags searching and forces the
     * requested strength, clamped to 0..1, on the matching channel, with -1 on the other. A
     * threshold of 0 or less does nothing.
     */
    private static void applySearchMitigation(class_310 client, AstrocraftEclipseFinder.Kind kind, double strength) {
        double clamped = AstrocraftEclipseLockTask.clamp01(strength);
        if (clamped <= 0.0) {
            return;
        }
        try {
            AstrocraftEclipseStrengthSync.setSearching(client, true);
        }
        catch (Throwable throwable) {
        }
        try {
            if (kind == AstrocraftEclipseFinder.Kind.SOLAR) {
                AstrocraftTimeOverrideState.setForcedStrength(clamped, -1.0);
                AstrocraftEclipseStrengthSync.sendImmediate(client, clamped, -1.0);
            } else {
                AstrocraftTimeOverrideState.setForcedStrength(-1.0, clamped);
                AstrocraftEclipseStrengthSync.sendImmediate(client, -1.0, clamped);
            }
        }
        catch (Throwable throwable) {
        }
    }
}
