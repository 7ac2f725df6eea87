package com.ixvitor.plaguedsuneclipse.client;

import com.ixvitor.plaguedsuneclipse.client.config.PseClientConfig;
import com.ixvitor.plaguedsuneclipse.config.PseCommonConfig;
import com.ixvitor.plaguedsuneclipse.util.PseDebugText;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Performs a local search to "lock" the 3D Astrocraft eclipse system to a specific planet-time.
 *
 * <p>While it is running, it enables a client-side time override to prevent planet-time drift
 * from breaking the valid window.</p>
 */
@Environment(EnvType.CLIENT)
public final class AstrocraftEclipseLockTask {

    private static final int DEFAULT_EVALS_PER_TICK = 2;
    private static final int TOTAL_EVALS_PER_TICK = 3;

    // For background collection, stay light-touch for FPS.
    private static final int COLLECTOR_EVALS_PER_TICK = 6;

    private static final double MIN_ANY_ECLIPSE = 0.02;

    private static final double SEEK_TOTAL_ADVANCE = 12.0;

    // For discovery tools, don't hammer the same narrow solar-alignment window.
    private static final double FIND_MANY_ADVANCE = 0.85;

    private static volatile AstrocraftEclipseLockTask active;

    // Background collector (no disruptive final lock overrides).
    private static volatile AstrocraftEclipseLockTask collector;

    private final AstrocraftEclipseFinder.Kind kind;
    private final double minStrength;

    private final boolean seekTotal;

    private boolean ownsOverride;
    private boolean batchOpen;

    /** Whether an async search task is currently running. */
    public static boolean isActive() {
        return active != null;
    }

    /** Whether the background collector task is currently running. */
    public static boolean isCollectorActive() {
        return collector != null;
    }

    /**
     * Cancels any in-progress async search and releases any client-side time override.
     */
    public static void cancel(class_310 client, String reason) {
        AstrocraftEclipseLockTask t = active;
        active = null;
        if (t != null && t.ownsOverride) {
            AstrocraftTimeOverrideState.disable();
            AstrocraftEclipseFinder.forceRebuild();
        }

        if (t != null) {
            t.closeBatchIfNeeded();
        }

        if (t != null && client != null && client.field_1724 != null) {
            PseDebugText.send(client.field_1724, class_2561.method_43470(
                "[Plagued Sun Eclipse] Eclipse lock cancelled" + (reason == null ? "" : (": " + reason))
            ), false);
        }
    }

    /**
     * Starts an async search and then enables the time override when a good eclipse is found.
     */
    public static void start(class_310 client, AstrocraftEclipseFinder.Kind kind, double minStrength) {
        if (client == null) {
            return;
        }

        cancel(client, "restart");

        if (!AstrocraftEclipseFinder.isAvailable()) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Astrocraft not loaded."
                ), false);
            }
            return;
        }

        AstrocraftEclipseFinder.Result start = AstrocraftEclipseFinder.getCurrentPlanetTime();
        if (!start.ok()) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Could not query Astrocraft planet time."
                ), false);
            }
            return;
        }

        boolean seekTotal = minStrength < 0.0;
        double effectiveMin = seekTotal
            ? getRitualTotalityThreshold()
            : clamp01(minStrength);

        // Fast path: if we have a cached lock time that still validates, enable it immediately.
        if (tryUseCachedLock(client, kind, effectiveMin, seekTotal)) {
            return;
        }

        active = new AstrocraftEclipseLockTask(kind, effectiveMin, seekTotal, start.lockedTime());

        if (!AstrocraftTimeOverrideState.isEnabled()) {
            AstrocraftTimeOverrideState.enable(start.lockedTime(), "pseclipse-search");
            AstrocraftEclipseFinder.forceRebuild();
            active.ownsOverride = true;
        }

        if (client.field_1724 != null) {
            if (seekTotal) {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Searching for a TOTAL Astrocraft " + kind + " eclipse..."
                ), false);
            } else {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Searching for a real Astrocraft " + kind + " eclipse (minStrength=" + minStrength + ")..."
                ), false);
            }
        }
    }

    /**
     * Starts an async search for multiple eclipses.
     *
     * <p>Unlike {@link #start(class_310, AstrocraftEclipseFinder.Kind, double)}, this does not keep a
     * final lock; it saves each discovered eclipse time and continues advancing the search window so
     * subsequent hits can be found later.</p>
     */
    public static void startMany(class_310 client, AstrocraftEclipseFinder.Kind kind, double minStrength, int count) {
        if (client == null) {
            return;
        }

        cancel(client, "restart");

        if (!AstrocraftEclipseFinder.isAvailable()) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Astrocraft not loaded."
                ), false);
            }
            return;
        }

        if (count <= 0) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] count must be >= 1"
                ), false);
            }
            return;
        }

        AstrocraftEclipseFinder.Result start = AstrocraftEclipseFinder.getCurrentPlanetTime();
        if (!start.ok()) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Could not query Astrocraft planet time."
                ), false);
            }
            return;
        }

        boolean seekTotal = minStrength < 0.0;
        double effectiveMin = seekTotal ? getRitualTotalityThreshold() : clamp01(minStrength);

        // Batch candidate times so the store isn't rewritten for every discovery.
        AstrocraftEclipseTimeStore.beginBatch();

        active = new AstrocraftEclipseLockTask(kind, effectiveMin, seekTotal, start.lockedTime());
        active.findManyRemaining = count;
        active.findManyCollectOnly = true;
        active.batchOpen = true;

        // We still need to step the planet-time search; the finish state clears the override.
        if (!AstrocraftTimeOverrideState.isEnabled()) {
            AstrocraftTimeOverrideState.enable(start.lockedTime(), "pseclipse-search-many");
            AstrocraftEclipseFinder.forceRebuild();
            active.ownsOverride = true;
        }

        if (client.field_1724 != null) {
            if (seekTotal) {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Searching for " + count + " TOTAL Astrocraft " + kind + " eclipses..."
                ), false);
            } else {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Searching for " + count + " real Astrocraft " + kind + " eclipses (minStrength=" + minStrength + ")..."
                ), false);
            }
        }
    }

    /**
     * Blocking helper for discovery tools: finds and saves up to {@code count} eclipse times by
     * stepping this same async search loop.
     *
     * <p>This deliberately does not enable any time override.</p>
     */
    public static int collectManyBlocking(class_310 client,
                                          AstrocraftEclipseFinder.Kind kind,
                                          double minStrength,
                                          int count) {
        if (client == null) {
            return 0;
        }
        if (!AstrocraftEclipseFinder.isAvailable()) {
            return 0;
        }
        if (count <= 0) {
            return 0;
        }

        AstrocraftEclipseFinder.Result start = AstrocraftEclipseFinder.getCurrentPlanetTime();
        if (!start.ok()) {
            return 0;
        }

        boolean seekTotal = minStrength < 0.0;
        double effectiveMin = seekTotal ? getRitualTotalityThreshold() : clamp01(minStrength);

        // In collect-only mode we still persist via recordSuccess(...). Avoid rewriting the store
        // for every single hit when collecting many entries.
        try {
            AstrocraftEclipseTimeStore.beginBatch();
        } catch (Throwable ignored) {
            // ignore
        }

        AstrocraftEclipseLockTask t = new AstrocraftEclipseLockTask(kind, effectiveMin, seekTotal, start.lockedTime());
        t.findManyRemaining = count;
        t.findManyCollectOnly = true;
        // Do not enable client-side time override here.
        t.ownsOverride = false;

        t.batchOpen = true;

        // Avoid spamming chat during bulk collection.
        t.allowProgressMessages = false;

        try {
            boolean done;
            do {
                // Big budget per step since this runs to completion.
                done = t.step(client, 250_000);
            } while (!done);
        } finally {
            t.closeBatchIfNeeded();
        }

        return Math.max(0, count - t.findManyRemaining);
    }

    /**
     * Starts (or replaces) the background collector which finds/saves up to {@code count} eclipse times.
     * Unlike {@link #startMany(class_310, AstrocraftEclipseFinder.Kind, double, int)}, this does not
     * enable client-side time overrides.
     */
    public static void startCollectorMany(class_310 client, AstrocraftEclipseFinder.Kind kind, double minStrength, int count) {
        if (client == null) {
            return;
        }

        // Replace any existing collector.
        AstrocraftEclipseLockTask prev = collector;
        collector = null;
        if (prev != null) {
            prev.closeBatchIfNeeded();
        }
        if (prev != null && prev.ownsOverride) {
            // Safety: collector shouldn't own the override.
            AstrocraftTimeOverrideState.disable();
            AstrocraftEclipseFinder.forceRebuild();
        }

        if (!AstrocraftEclipseFinder.isAvailable()) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Astrocraft not loaded."
                ), false);
            }
            return;
        }

        if (count <= 0) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] count must be >= 1"
                ), false);
            }
            return;
        }

        AstrocraftEclipseFinder.Result start = AstrocraftEclipseFinder.getCurrentPlanetTime();
        if (!start.ok()) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Could not query Astrocraft planet time."
                ), false);
            }
            return;
        }

        boolean seekTotal = minStrength < 0.0;
        double effectiveMin = seekTotal ? getRitualTotalityThreshold() : clamp01(minStrength);

        // In collect-only mode we still persist via recordSuccess(...). Avoid rewriting the store
        // for every single hit when collecting many entries.
        try {
            AstrocraftEclipseTimeStore.beginBatch();
        } catch (Throwable ignored) {
            // ignore
        }

        AstrocraftEclipseLockTask t = new AstrocraftEclipseLockTask(kind, effectiveMin, seekTotal, start.lockedTime());
        t.findManyRemaining = count;
        t.findManyCollectOnly = true;
        t.ownsOverride = false;
        t.batchOpen = true;

        collector = t;

        if (client.field_1724 != null) {
            if (seekTotal) {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Collecting " + count + " TOTAL Astrocraft " + kind + " eclipses (non-disruptive)..."
                ), false);
            } else {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Collecting " + count + " Astrocraft " + kind + " eclipses (minStrength=" + minStrength + ") (non-disruptive)..."
                ), false);
            }
        }
    }

    private static boolean tryUseCachedLock(class_310 client,
                                            AstrocraftEclipseFinder.Kind kind,
                                            double minStrength,
                                            boolean seekTotal) {
        try {
            java.util.List<Double> candidates = AstrocraftEclipseTimeStore.pickCandidateTimes(kind, minStrength, 8);
            if (candidates == null || candidates.isEmpty()) {
                return false;
            }

            int totalCandidates = candidates.size();
            int invalidCandidates = 0;
            int brokenCandidates = 0;
            int tooWeakCandidates = 0;

            double bestCachedStrength = Double.NEGATIVE_INFINITY;
            double bestCachedTime = Double.NaN;

            // Sync diameter-scale state before evaluating cached candidates.
            try {
                AstrocraftDiameterScaleSync.tick(client);
            } catch (Throwable ignored) {
                // ignore
            }

            for (Object o : candidates) {
                if (!(o instanceof Double)) {
                    invalidCandidates++;
                    continue;
                }
                double cachedTime = (Double) o;
                if (!Double.isFinite(cachedTime)) {
                    invalidCandidates++;
                    continue;
                }

                double s = AstrocraftEclipseFinder.evaluateStrength(kind, cachedTime);
                if (!Double.isFinite(s)) {
                    // Something is off for this candidate. Drop it so we don't
                    // get stuck failing forever on the same bad planet-time.
                    AstrocraftEclipseTimeStore.invalidate(kind, cachedTime);
                    brokenCandidates++;
                    continue;
                }

                if (s > bestCachedStrength) {
                    bestCachedStrength = s;
                    bestCachedTime = cachedTime;
                }

                // If the candidate no longer meets the threshold, try the next one.
                if (s + 1e-12 < minStrength) {
                    // The eval still works, but this candidate is too weak now.
                    // Record the fresh strength so future lookups can prefer the strongest matching event.
                    try {
                        AstrocraftEclipseTimeStore.recordSuccess(kind, cachedTime, s);
                    } catch (Throwable ignored) {
                        // ignore
                    }
                    tooWeakCandidates++;
                    continue;
                }

                AstrocraftTimeOverrideState.enable(cachedTime, "pseclipse-cache");
                if (kind == AstrocraftEclipseFinder.Kind.SOLAR) {
                    AstrocraftTimeOverrideState.setForcedStrength(s, -1.0);
                    AstrocraftEclipseStrengthSync.sendImmediate(client, s, -1.0);
                } else {
                    AstrocraftTimeOverrideState.setForcedStrength(-1.0, s);
                    AstrocraftEclipseStrengthSync.sendImmediate(client, -1.0, s);
                }

                // Ensure the eclipse state updates immediately.
                AstrocraftEclipseFinder.forceRebuild();

                if (client != null && client.field_1724 != null) {
                    if (seekTotal) {
                        PseDebugText.send(client.field_1724, class_2561.method_43470(
                            "[Plagued Sun Eclipse] Reused cached TOTAL Astrocraft " + kind + " eclipse: strength=" + s + ", planetTime=" + cachedTime
                        ), false);
                    } else {
                        PseDebugText.send(client.field_1724, class_2561.method_43470(
                            "[Plagued Sun Eclipse] Reused cached Astrocraft " + kind + " eclipse: strength=" + s + ", planetTime=" + cachedTime
                        ), false);
                    }
                }

                return true;
            }

            // If we had candidates but none validated, report the settings that affect evaluation.
            if (client != null && client.field_1724 != null) {
                int fileScale = -1;
                try {
                    fileScale = AstrocraftConfigCompat.getRawDiameterScaleOr(-1);
                } catch (Throwable ignored) {
                    // ignore
                }

                boolean moonDeScaling = true;
                try {
                    moonDeScaling = PseClientConfig.get().enableMoonDeScaling;
                } catch (Throwable ignored) {
                    // ignore
                }

                boolean sizeSync = false;
                try {
                    sizeSync = AstrocraftDiameterScaleSync.isEnabled();
                } catch (Throwable ignored) {
                    // ignore
                }

                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Cached " + kind + " eclipse times failed validation (bestCachedStrength=" + bestCachedStrength
                        + " at planetTime=" + bestCachedTime
                        + ", threshold=" + minStrength
                        + ", candidates=" + totalCandidates
                        + ", tooWeak=" + tooWeakCandidates
                        + ", invalid=" + invalidCandidates
                        + ", broken=" + brokenCandidates
                        + ", diameterScale(file)=" + fileScale
                        + ", sizeSync=" + (sizeSync ? "on" : "off")
                        + ", moonDeScaling=" + (moonDeScaling ? "on" : "off")
                        + "). Falling back to search..."
                ), false);
            }
        } catch (Throwable ignored) {
            // ignore
        }
        return false;
    }

    private static double getRitualTotalityThreshold() {
        double v;
        try {
            v = PseCommonConfig.get().ritualTotalityThreshold;
        } catch (Throwable ignored) {
            v = 0.999999;
        }
        return clamp01(v);
    }

    /**
     * Call once per end-client-tick.
     */
    public static void tick(class_310 client) {
        if (client == null) {
            return;
        }

        AstrocraftEclipseLockTask t = active;
        AstrocraftEclipseLockTask c = collector;

        if (client.field_1724 == null) {
            // If a world leaves mid-task, ensure we don't leave the planet in a frozen/overridden state.
            if (t != null && t.ownsOverride) {
                AstrocraftTimeOverrideState.disable();
                AstrocraftEclipseFinder.forceRebuild();
            }
            if (t != null) {
                t.closeBatchIfNeeded();
            }
            if (c != null) {
                c.closeBatchIfNeeded();
            }
            active = null;
            collector = null;
            return;
        }

        // Main task (may temporarily own an override).
        if (t != null) {
            int evalsPerTick = t.computeAdaptiveEvalsPerTick(client);

            boolean done = t.step(client, evalsPerTick);

            // Ensure the stepping tick has the latest eclipse state.
            try {
                AstrocraftEclipseFinder.forceRebuild();
            } catch (Throwable ignored) {
                // ignore
            }

            if (done) {
                t.closeBatchIfNeeded();
                active = null;
            }
        }

        // Background collector (should not own overrides).
        if (c != null) {
            boolean done = c.step(client, COLLECTOR_EVALS_PER_TICK);

            if (done) {
                c.closeBatchIfNeeded();
                collector = null;
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private enum Phase {
        COARSE,
        REFINE
    }

    // Disabled for blocking bulk collection.
    private boolean allowProgressMessages = true;
    private int findManyRemaining;
    private boolean findManyCollectOnly;

    private Phase phase = Phase.COARSE;

    private double centerTime;

    // Coarse scan state
    private double halfWindow;
    private double step;
    private int index;
    private int totalSteps;

    // Refine state: probe both sides of bestTime with a halving step
    private double refineStep;
    private int refineIteration;
    private int refineMaxIterations;
    private boolean refineLeftNext;

    private double bestTime;
    private double bestStrength;

    private double globalBestTime;
    private double globalBestStrength;

    private int evals;

    // Adaptive effort: smoothly tunes evalsPerTick based on current FPS.
    // This keeps the search responsive but reduces hitching/stutter on low-end machines.
    private int adaptiveEvalsPerTick;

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

        setPhase(Phase.COARSE);
    }

    private int computeAdaptiveEvalsPerTick(class_310 client) {
        // Baseline: the fixed default budgets.
        // Low FPS: stay at or below the defaults.
        // Mid/high FPS: ramp up to make scanning faster.
        int baseMin = seekTotal ? TOTAL_EVALS_PER_TICK : DEFAULT_EVALS_PER_TICK;

        int max = seekTotal ? 14 : 12;

        int fps;
        try {
            fps = client.method_47599();
        } catch (Throwable ignored) {
            fps = -1;
        }

        int target;
        if (fps <= 0) {
            // Unknown fps: stay conservative.
            target = baseMin;
        } else if (fps >= 120) {
            target = max;
        } else if (fps >= 90) {
            target = Math.min(max, baseMin + 8);
        } else if (fps >= 60) {
            target = Math.min(max, baseMin + 5);
        } else if (fps >= 45) {
            target = Math.min(max, baseMin + 2);
        } else if (fps >= 30) {
            target = baseMin;
        } else {
            // Very low FPS: one below the baseline.
            target = Math.max(1, baseMin - 1);
        }

        target = Math.max(1, Math.min(max, target));

        // Smooth changes by at most 1 unit/tick.
        if (adaptiveEvalsPerTick < target) {
            adaptiveEvalsPerTick++;
        } else if (adaptiveEvalsPerTick > target) {
            adaptiveEvalsPerTick--;
        }
        adaptiveEvalsPerTick = Math.max(1, Math.min(max, adaptiveEvalsPerTick));
        return adaptiveEvalsPerTick;
    }

    private void resetWindow(double newCenterTime) {
        this.centerTime = newCenterTime;

        this.bestTime = newCenterTime;
        this.bestStrength = -1.0;

        this.globalBestTime = newCenterTime;
        this.globalBestStrength = -1.0;

        setPhase(Phase.COARSE);
    }

    private void setPhase(Phase next) {
        this.phase = next;
        this.index = 0;

        if (next == Phase.COARSE) {
            if (seekTotal) {
                // Wide window with a bounded sample count.
                halfWindow = 18.0;
                int samples = 160;
                step = (halfWindow * 2.0) / samples;
            } else {
                // Search ±2 planet-time units at 0.05 resolution.
                halfWindow = 2.0;
                step = 0.05;
            }
        } else {
            // Refine around bestTime.
            halfWindow = 0.0;
            step = 0.0;

            // Start by testing +/- refine step, then halve it over iterations.
            this.refineStep = seekTotal ? 0.01 : 0.02;
            this.refineIteration = 0;
            this.refineMaxIterations = seekTotal ? 14 : 10;
            this.refineLeftNext = true;
        }

        this.totalSteps = (phase == Phase.COARSE) ? (int)Math.ceil((halfWindow * 2.0) / step) : 0;
    }

    /**
     * Performs a small number of strength evaluations this tick.
     *
     * @return true when complete.
     */
    private boolean step(class_310 client, int evalsPerTick) {
        // If a previously-found lock time is now available, we can stop immediately.
        // (This may have been discovered by another concurrent search.)
        if (!findManyCollectOnly && tryUseNewlyRecordedCandidates(client)) {
            return true;
        }
        for (int i = 0; i < evalsPerTick; i++) {
            if (phase == Phase.COARSE) {
                if (index > totalSteps) {
                    // Move to refine.
                    centerTime = bestTime;
                    setPhase(Phase.REFINE);
                    continue;
                }

                double t = (centerTime - halfWindow) + index * step;
                index++;

                double s = AstrocraftEclipseFinder.evaluateStrength(kind, t);
                evals++;
                if (Double.isFinite(s) && s > bestStrength) {
                    bestStrength = s;
                    bestTime = t;

                    if (s > globalBestStrength) {
                        globalBestStrength = s;
                        globalBestTime = t;
                    }

                    double stopAt = seekTotal ? getRitualTotalityThreshold() : 1.0;
                    if (bestStrength >= stopAt) {
                        // Good enough - stop early to return control quickly.
                        index = totalSteps + 1;
                    }
                }
            } else {
                // Refine loop
                if (refineIteration >= refineMaxIterations) {
                    return finish(client);
                }

                double t = bestTime + (refineLeftNext ? -refineStep : refineStep);
                refineLeftNext = !refineLeftNext;

                double s = AstrocraftEclipseFinder.evaluateStrength(kind, t);
                evals++;
                if (Double.isFinite(s) && s > bestStrength) {
                    bestStrength = s;
                    bestTime = t;

                    if (s > globalBestStrength) {
                        globalBestStrength = s;
                        globalBestTime = t;
                    }

                    double stopAt = seekTotal ? getRitualTotalityThreshold() : 1.0;
                    if (bestStrength >= stopAt) {
                        return finish(client);
                    }
                }

                // Shrink step after both sides of the current bestTime have been tested.
                // (i.e., shrink every other evaluation)
                if (refineLeftNext) {
                    refineStep *= 0.5;
                    refineIteration++;
                }
            }

            // Occasional progress message.
            if (allowProgressMessages && client.field_1724 != null && (evals % 50 == 0)) {
                double shownStrength = Math.max(bestStrength, globalBestStrength);
                double shownTime = (globalBestStrength >= bestStrength) ? globalBestTime : bestTime;
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Eclipse lock search in progress... bestStrength=" + shownStrength + ", planetTime=" + shownTime
                ), true);
            }
        }

        return false;
    }

    private boolean tryUseNewlyRecordedCandidates(class_310 client) {
        try {
            double threshold = minStrength;

            // Prefer saved candidates that satisfy this search's minStrength.
            java.util.List<Double> candidates = AstrocraftEclipseTimeStore.pickCandidateTimes(kind, threshold, 2);
            if (candidates == null || candidates.isEmpty()) {
                return false;
            }

            for (Object o : candidates) {
                if (!(o instanceof Double)) {
                    continue;
                }
                double t = (Double) o;
                if (!Double.isFinite(t)) {
                    continue;
                }

                double s = AstrocraftEclipseFinder.evaluateStrength(kind, t);
                if (!Double.isFinite(s) || s + 1e-12 < threshold) {
                    continue;
                }

                // Lock immediately, using the discovered eclipse time.
                AstrocraftTimeOverrideState.enable(t, "pseclipse-fed");
                if (kind == AstrocraftEclipseFinder.Kind.SOLAR) {
                    AstrocraftTimeOverrideState.setForcedStrength(s, -1.0);
                    AstrocraftEclipseStrengthSync.sendImmediate(client, s, -1.0);
                } else {
                    AstrocraftTimeOverrideState.setForcedStrength(-1.0, s);
                    AstrocraftEclipseStrengthSync.sendImmediate(client, -1.0, s);
                }
                AstrocraftEclipseFinder.forceRebuild();

                try {
                    AstrocraftEclipseTimeStore.recordSuccess(kind, t, s);
                } catch (Throwable ignored) {
                    // ignore
                }

                if (client.field_1724 != null) {
                    PseDebugText.send(client.field_1724, class_2561.method_43470(
                        "[Plagued Sun Eclipse] Locked Astrocraft " + kind + " eclipse from newly-found candidate: strength=" + s + ", planetTime=" + t
                    ), false);
                }

                // Ensure we don't disable this override elsewhere.
                ownsOverride = false;
                return true;
            }
        } catch (Throwable ignored) {
            // ignore
        }

        return false;
    }

    private boolean finish(class_310 client) {
        if (bestStrength < MIN_ANY_ECLIPSE && !seekTotal) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Failed to find any meaningful " + kind + " eclipse in the search window (bestStrength=" + bestStrength + ")"
                ), false);
            }
            return true;
        }

        if (seekTotal && bestStrength < getRitualTotalityThreshold()) {
            // Continue searching further in the future until we find a natural total eclipse.
            double windowBest = bestStrength;
            centerTime = bestTime + SEEK_TOTAL_ADVANCE;
            bestTime = centerTime;
            bestStrength = -1.0;
            setPhase(Phase.COARSE);

            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] No natural TOTAL " + kind + " eclipse found yet (bestStrength=" + Math.max(windowBest, globalBestStrength) + ", bestTime=" + globalBestTime + "). Searching further..."
                ), true);
            }
            return false;
        }

        if (bestStrength < minStrength) {
            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Failed to lock Astrocraft " + kind + " eclipse: bestStrength=" + bestStrength + " < min=" + minStrength
                ), false);
            }

            // If this was part of a multi-find run, release the override we own.
            if (findManyCollectOnly && ownsOverride) {
                AstrocraftTimeOverrideState.disable();
                AstrocraftEclipseFinder.forceRebuild();
                ownsOverride = false;
            }

            return true;
        }

        // Multi-find path: record this discovered time and continue searching at a later window.
        if (findManyCollectOnly && findManyRemaining > 0) {
            try {
                AstrocraftEclipseTimeStore.recordSuccess(kind, bestTime, bestStrength);
            } catch (Throwable ignored) {
                // ignore
            }

            findManyRemaining--;

            if (client.field_1724 != null) {
                if (seekTotal) {
                    PseDebugText.send(client.field_1724, class_2561.method_43470(
                        "[Plagued Sun Eclipse] Saved TOTAL Astrocraft " + kind + " eclipse (strength=" + bestStrength + ", planetTime=" + bestTime + "). Remaining=" + findManyRemaining
                    ), false);
                } else {
                    PseDebugText.send(client.field_1724, class_2561.method_43470(
                        "[Plagued Sun Eclipse] Saved Astrocraft " + kind + " eclipse (strength=" + bestStrength + ", planetTime=" + bestTime + "). Remaining=" + findManyRemaining
                    ), false);
                }
            }

            if (findManyRemaining > 0) {
                // Restart the search window just past this eclipse.
                resetWindow(bestTime + FIND_MANY_ADVANCE);
                return false;
            }

            // Done collecting multiple eclipse times.
            if (ownsOverride) {
                AstrocraftTimeOverrideState.disable();
                AstrocraftEclipseFinder.forceRebuild();
                ownsOverride = false;
            }

            if (client.field_1724 != null) {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Done collecting Astrocraft " + kind + " eclipse times."
                ), false);
            }
            return true;
        }

        AstrocraftTimeOverrideState.enable(bestTime, "pseclipse-lock-task");

        // Each finder "kind" only affects the corresponding overlay.
        double forcedStrength = bestStrength;

        if (kind == AstrocraftEclipseFinder.Kind.SOLAR) {
            AstrocraftTimeOverrideState.setForcedStrength(forcedStrength, -1.0);
        } else {
            AstrocraftTimeOverrideState.setForcedStrength(-1.0, forcedStrength);
        }

        AstrocraftEclipseFinder.forceRebuild();

        // Push the forced strength now.
        try {
            if (kind == AstrocraftEclipseFinder.Kind.SOLAR) {
                AstrocraftEclipseStrengthSync.sendImmediate(client, forcedStrength, -1.0);
            } else {
                AstrocraftEclipseStrengthSync.sendImmediate(client, -1.0, forcedStrength);
            }
        } catch (Throwable ignored) {
            // ignore
        }

        try {
            AstrocraftEclipseTimeStore.recordSuccess(kind, bestTime, bestStrength);
        } catch (Throwable ignored) {
            // ignore
        }

        if (client.field_1724 != null) {
            if (seekTotal) {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Locked TOTAL Astrocraft " + kind + " eclipse: strength=" + bestStrength + ", planetTime=" + bestTime
                ), false);
            } else {
                PseDebugText.send(client.field_1724, class_2561.method_43470(
                    "[Plagued Sun Eclipse] Locked Astrocraft " + kind + " eclipse: strength=" + bestStrength + ", planetTime=" + bestTime
                ), false);
            }
        }

        ownsOverride = false;
        return true;
    }

    private void closeBatchIfNeeded() {
        if (!batchOpen) {
            return;
        }
        batchOpen = false;
        try {
            AstrocraftEclipseTimeStore.endBatch();
        } catch (Throwable ignored) {
            // ignore
        }
    }

    private static double clamp01(double value) {
        if (value < 0.0) {
            return 0.0;
        }
        if (value > 1.0) {
            return 1.0;
        }
        return value;
    }
}
