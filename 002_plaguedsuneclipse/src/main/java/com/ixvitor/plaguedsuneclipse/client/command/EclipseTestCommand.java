/*
 * Builds and registers the client-side Brigadier command tree rooted at pseclipseclient. Its
 * handlers play test sounds, toggle debug text, and inspect or drive the eclipse finder, the time
 * override and the lock task. Most handlers first check for a client instance and the astrocraft
 * mod id. They then report state, write a config value (directly or by reflection on named
 * fields), or hand long work to AstrocraftEclipseLockTask. compareSearch is the exception: it runs
 * both search strategies on one daemon worker tracked in a volatile field, overrides finder and
 * scaling settings for the run, and restores them in a finally block, while worker output reaches
 * chat through sendChat.
 */
package com.ixvitor.plaguedsuneclipse.client.command;

import com.ixvitor.plaguedsuneclipse.client.AstrocraftConfigCompat;
import com.ixvitor.plaguedsuneclipse.client.AstrocraftDiameterScaleSync;
import com.ixvitor.plaguedsuneclipse.client.AstrocraftEclipseFinder;
import com.ixvitor.plaguedsuneclipse.client.AstrocraftEclipseLockTask;
import com.ixvitor.plaguedsuneclipse.client.AstrocraftEclipseTelemetry;
import com.ixvitor.plaguedsuneclipse.client.AstrocraftEclipseTimeStore;
import com.ixvitor.plaguedsuneclipse.client.AstrocraftTimeOverrideState;
import com.ixvitor.plaguedsuneclipse.client.SolarApocalypseCompat;
import com.ixvitor.plaguedsuneclipse.client.config.PseClientConfig;
import com.ixvitor.plaguedsuneclipse.client.ritual.EclipseRitualClient;
import com.ixvitor.plaguedsuneclipse.config.PseCommonConfig;
import com.ixvitor.plaguedsuneclipse.sound.PseSoundEvents;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.lang.reflect.Field;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1109;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Client-only debug commands under /pseclipseclient: sound tests, debug text toggling and
 * Astrocraft eclipse search/time tooling (/pseclipseclient astrocraft ...).
 */
@Environment(EnvType.CLIENT)
public final class EclipseTestCommand {

    /**
     * Worker running the current compareSearch, or null. It is volatile because the command thread
     * assigns it when starting or cancelling a run, while the worker clears it in its own finally
     * block. The worker clears it only if the field still points at that worker, so an older
     * interrupted worker never clears the slot of a newer one.
     */
    private static volatile Thread activeCompareSearchThread = null;

        private EclipseTestCommand() {}

        /**
         * Saves one compareSearch result to AstrocraftEclipseTimeStore as a totality time and
         * returns true only when it was written. It returns false for a null client, non-finite
         * time or strength, a strength below threshold, a time hasRecordedNear already reports
         * with zero tolerance, or any error thrown by the store. The chat notice afterwards is
         * best effort and cannot change the return value.
         */
        private static boolean maybeRecordCompareSearchTotality(class_310 client,
            AstrocraftEclipseFinder.Kind kind,
            double threshold,
            double planetTime,
            double strength01,
            String label) {
            if (client == null) return false;
            if (!Double.isFinite(planetTime) || !Double.isFinite(strength01)) return false;
            // The 1e-12 slack lets a strength of 0.999999 count as reaching a threshold of
            // 0.9999990000001, so floating-point noise on a totality value is not rejected.
            // Because the test is a negated >=, a NaN threshold also makes the method return
            // false.
            if (!(strength01 + 1.0e-12 >= threshold)) return false;

            try {
            if (AstrocraftEclipseTimeStore.hasRecordedNear(client, kind, planetTime, 0.0)) return false;
            } catch (Throwable ignored) {
            return false;
            }

            try {
            // recordSuccess is bracketed by beginBatch and endBatch, and the inner finally ends
            // the batch even when recording throws. An error from endBatch itself is swallowed,
            // while an error from recordSuccess still reaches the outer catch and yields false.
            AstrocraftEclipseTimeStore.beginBatch();
            try {
                AstrocraftEclipseTimeStore.recordSuccess(client, kind, planetTime, strength01);
            } finally {
                try {
                AstrocraftEclipseTimeStore.endBatch();
                } catch (Throwable ignored2) {
                }
            }
            } catch (Throwable ignored) {
            return false;
            }

            try {
            // A null label prints as "result"; the callers pass "old" or "new" to tell which
            // search produced the saved time.
            sendChat(client, "[Plagued Sun Eclipse] compareSearch(" + kind + ") saved new totality from "
                + (label == null ? "result" : label) + ": strength=" + fmt6(strength01)
                + " @ " + fmt9(planetTime));
            } catch (Throwable ignored) {
            }

            return true;
        }

    /**
     * Interrupts the running compareSearch worker, if any, and forgets it. Nothing happens and no
     * chat line is sent when there is no live worker. The worker is not joined, so it can still be
     * restoring settings after this returns; it stops when its cancel suppliers or the check
     * between its two runs see the interrupt flag.
     */
    public static void cancelCompareSearch(class_310 client, String reason) {
        Thread t = activeCompareSearchThread;
        if (t != null && t.isAlive()) {
            try {
                t.interrupt();
            } catch (Throwable ignored) {
            }
            // Cleared here so a following compareSearch does not interrupt this thread again. The
            // worker's finally finds the field no longer matching and leaves it alone.
            activeCompareSearchThread = null;
            try {
                sendChat(client, "[Plagued Sun Eclipse] compareSearch cancelled" + (reason == null ? "" : " (" + reason + ")"));
            } catch (Throwable ignored) {
            }
        }
    }

        /**
         * Builds the subtree for one eclipse kind: lock, findMany, buildPresets, compareSearch,
         * probePrecision and buildPresetsRange. In each strength slot the literal total passes
         * -1.0, a minStrength argument passes its value in 0..1, and omitting both passes the
         * kind's default. Downstream, a negative minStrength selects the totality threshold from
         * config. The two default parameters let register give solar and lunar different
         * buildPresets behaviour.
         */
        private static LiteralArgumentBuilder<FabricClientCommandSource> buildAstrocraftKindNode(
            String name,
            AstrocraftEclipseFinder.Kind kind,
            double defaultLockMinStrength,
            double defaultBuildPresetsMinStrength
        ) {
        // Example: "lock total" calls lockFromCommand(kind, -1.0), "lock 0.8" passes 0.8, and bare
        // "lock" passes defaultLockMinStrength. findMany and buildPresets first take a count in
        // 1..64 and then offer the same three strength choices.
        LiteralArgumentBuilder<FabricClientCommandSource> node = ClientCommandManager.<FabricClientCommandSource>literal(name)
            .then(ClientCommandManager.literal("lock")
                .then(ClientCommandManager.literal("total")
                    .executes(ctx -> lockFromCommand(ctx.getSource(), kind, -1.0D)))
                .then(ClientCommandManager.argument("minStrength", DoubleArgumentType.doubleArg(0.0, 1.0))
                    .executes(ctx -> lockFromCommand(ctx.getSource(), kind, DoubleArgumentType.getDouble(ctx, "minStrength"))))
                .executes(ctx -> lockFromCommand(ctx.getSource(), kind, defaultLockMinStrength)))
            .then(ClientCommandManager.literal("findMany")
                .then(ClientCommandManager.argument("count", IntegerArgumentType.integer(1, 64))
                    .then(ClientCommandManager.literal("total")
                        .executes(ctx -> findManyFromCommand(
                            ctx.getSource(),
                            kind,
                            -1.0D,
                            IntegerArgumentType.getInteger(ctx, "count")
                        )))
                    .then(ClientCommandManager.argument("minStrength", DoubleArgumentType.doubleArg(0.0, 1.0))
                        .executes(ctx -> findManyFromCommand(
                            ctx.getSource(),
                            kind,
                            DoubleArgumentType.getDouble(ctx, "minStrength"),
                            IntegerArgumentType.getInteger(ctx, "count")
                        )))
                    .executes(ctx -> findManyFromCommand(
                        ctx.getSource(),
                        kind,
                        defaultLockMinStrength,
                        IntegerArgumentType.getInteger(ctx, "count")
                    ))))
            .then(ClientCommandManager.literal("buildPresets")
                .then(ClientCommandManager.argument("countPerScale", IntegerArgumentType.integer(1, 64))
                    .then(ClientCommandManager.literal("total")
                        .executes(ctx -> buildPresetsFromSaCurve(
                            ctx.getSource(),
                            kind,
                            -1.0D,
                            IntegerArgumentType.getInteger(ctx, "countPerScale")
                        )))
                    .then(ClientCommandManager.argument("minStrength", DoubleArgumentType.doubleArg(0.0, 1.0))
                        .executes(ctx -> buildPresetsFromSaCurve(
                            ctx.getSource(),
                            kind,
                            DoubleArgumentType.getDouble(ctx, "minStrength"),
                            IntegerArgumentType.getInteger(ctx, "countPerScale")
                        )))
                    .executes(ctx -> buildPresetsFromSaCurve(
                        ctx.getSource(),
                        kind,
                        defaultBuildPresetsMinStrength,
                        IntegerArgumentType.getInteger(ctx, "countPerScale")
                    ))));

        // Benchmarking command: runs both the old hierarchical search and the new lockTask search
        // and prints a side-by-side comparison.
                LiteralArgumentBuilder<FabricClientCommandSource> compareTotal = ClientCommandManager.<FabricClientCommandSource>literal("total")
                    .executes(ctx -> compareSearchFromCommand(ctx.getSource(), kind, -1.0D));

                // Built as separate variables so the solar-only options branch can be attached
                // before both are added under compareSearch.
                RequiredArgumentBuilder<FabricClientCommandSource, Double> compareMinStrength =
                    ClientCommandManager.argument("minStrength", DoubleArgumentType.doubleArg(0.0, 1.0))
                        .executes(ctx -> compareSearchFromCommand(
                            ctx.getSource(),
                            kind,
                            DoubleArgumentType.getDouble(ctx, "minStrength")
                        ));

                // Only the solar subtree gets the options branch. It takes newMoonFilterEnabled,
                // newMoonMaxSepDeg in 0..180 and newMoonCenterDeg in -1..180, where -1 means auto.
                // All three values must be given together. Lunar compareSearch always runs with
                // the finder's current filter settings.
                if (kind == AstrocraftEclipseFinder.Kind.SOLAR) {
                    compareTotal.then(ClientCommandManager.literal("options")
                            .then(ClientCommandManager.argument("newMoonFilterEnabled", BoolArgumentType.bool())
                                .then(ClientCommandManager.argument("newMoonMaxSepDeg", DoubleArgumentType.doubleArg(0.0, 180.0))
                                    .then(ClientCommandManager.argument("newMoonCenterDeg", IntegerArgumentType.integer(-1, 180))
                                        .executes(ctx -> compareSearchFromCommand(
                                            ctx.getSource(),
                                            kind,
                                            -1.0D,
                                            BoolArgumentType.getBool(ctx, "newMoonFilterEnabled"),
                                            DoubleArgumentType.getDouble(ctx, "newMoonMaxSepDeg"),
                                            IntegerArgumentType.getInteger(ctx, "newMoonCenterDeg")
                                        ))))));

                    compareMinStrength.then(ClientCommandManager.literal("options")
                            .then(ClientCommandManager.argument("newMoonFilterEnabled", BoolArgumentType.bool())
                                .then(ClientCommandManager.argument("newMoonMaxSepDeg", DoubleArgumentType.doubleArg(0.0, 180.0))
                                    .then(ClientCommandManager.argument("newMoonCenterDeg", IntegerArgumentType.integer(-1, 180))
                                        .executes(ctx -> compareSearchFromCommand(
                                            ctx.getSource(),
                                            kind,
                                            DoubleArgumentType.getDouble(ctx, "minStrength"),
                                            BoolArgumentType.getBool(ctx, "newMoonFilterEnabled"),
                                            DoubleArgumentType.getDouble(ctx, "newMoonMaxSepDeg"),
                                            IntegerArgumentType.getInteger(ctx, "newMoonCenterDeg")
                                        ))))));
                }

                // Bare compareSearch uses defaultLockMinStrength, so as registered it runs at 0.3
                // for both kinds rather than at totality.
                node.then(ClientCommandManager.literal("compareSearch")
                    .then(compareTotal)
                    .then(compareMinStrength)
                    .executes(ctx -> compareSearchFromCommand(ctx.getSource(), kind, defaultLockMinStrength)));

        // Precision debugging: sample strength around a planetTime (defaults to current lock override if enabled).
        node.then(ClientCommandManager.literal("probePrecision")
            .executes(ctx -> probePrecisionFromCommand(ctx.getSource(), kind, null, 1.0e-6D))
            .then(ClientCommandManager.argument("planetTime", DoubleArgumentType.doubleArg())
                .executes(ctx -> probePrecisionFromCommand(
                    ctx.getSource(),
                    kind,
                    DoubleArgumentType.getDouble(ctx, "planetTime"),
                    1.0e-6D
                ))
                .then(ClientCommandManager.argument("strengthEps", DoubleArgumentType.doubleArg(0.0, 1.0))
                    .executes(ctx -> probePrecisionFromCommand(
                        ctx.getSource(),
                        kind,
                        DoubleArgumentType.getDouble(ctx, "planetTime"),
                        DoubleArgumentType.getDouble(ctx, "strengthEps")
                    )))));

        // Added last, after the other children of this kind's node are in place; the helper
        // attaches its own fully built chain.
        addBuildPresetsRange(node, kind);
        return node;
    }

    /**
     * Converts a nanosecond duration to milliseconds with one decimal, for example 1_234_567
     * becomes "1.2ms". A negative duration prints as "?".
     */
    private static String fmtMs(long nanos) {
        if (nanos < 0L) return "?";
        return String.format(java.util.Locale.ROOT, "%.1fms", nanos / 1_000_000.0D);
    }

    /**
     * The null option values mean the user gave no solar filter overrides, so the worker leaves
     * the finder's filter configuration as it is.
     */
    private static int compareSearchFromCommand(FabricClientCommandSource source, AstrocraftEclipseFinder.Kind kind, double minStrength) {
        return compareSearchFromCommand(source, kind, minStrength, null, null, null);
    }

    /**
     * Validates the client, the mod and the finder's availability, and reads the current planet
     * time as the search centre. It then starts a new daemon worker running runCompareSearchAsync
     * and returns 1 at once; results arrive later in chat. On any failed check it returns 0 with
     * feedback and does not touch a running worker.
     */
    private static int compareSearchFromCommand(
            FabricClientCommandSource source,
            AstrocraftEclipseFinder.Kind kind,
            double minStrength,
            Boolean newMoonFilterEnabled,
            Double newMoonMaxSepDeg,
            Integer newMoonCenterDeg
    ) {
        class_310 client = class_310.method_1551();
        if (client == null) {
            source.sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] No MinecraftClient."));
            return 0;
        }

        if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
            source.sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded."));
            return 0;
        }
        if (!AstrocraftEclipseFinder.isAvailable()) {
            source.sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft integration unavailable."));
            return 0;
        }

        AstrocraftEclipseFinder.Result pt = AstrocraftEclipseFinder.getCurrentPlanetTime();
        if (!pt.ok()) {
            source.sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Could not query Astrocraft planet time."));
            return 0;
        }

        // A negative minStrength (the total literal) means totality, so the threshold comes from
        // config through getTotalityThresholdSafe, for example 0.999999 when that value is not
        // finite. Otherwise the user's value is used and only printed, since recording happens
        // only for totality runs.
        double threshold = (minStrength < 0.0D)
            ? getTotalityThresholdSafe()
            : minStrength;
        // The centre is passed only to the OLD hierarchical search; the NEW benchmark call does
        // not receive it.
        double centerPlanetTime = pt.lockedTime();

        // The previous worker is interrupted rather than joined before the field is replaced. Its
        // finally block skips clearing the field because the field then points at the new thread.
        Thread prev = activeCompareSearchThread;
        if (prev != null && prev.isAlive()) {
            prev.interrupt();
        }

        String opt = "";
        if (kind == AstrocraftEclipseFinder.Kind.SOLAR
                && (newMoonFilterEnabled != null || newMoonMaxSepDeg != null || newMoonCenterDeg != null)) {
            // Shown centre value: null prints "default", -1 prints "auto", and any other value
            // prints as a number, so 90 prints "90".
            String centerStr = (newMoonCenterDeg == null) ? "default" : ((newMoonCenterDeg == -1) ? "auto" : String.valueOf(newMoonCenterDeg));
            opt = ", newMoonFilterEnabled=" + (newMoonFilterEnabled == null ? "default" : (newMoonFilterEnabled ? "true" : "false"))
                + ", newMoonMaxSepDeg=" + (newMoonMaxSepDeg == null ? "default" : fmt6(newMoonMaxSepDeg))
                + ", newMoonCenterDeg=" + centerStr;
        }

        sendChat(
            client,
            "[Plagued Sun Eclipse] compareSearch(" + kind + "): threshold=" + fmt6(threshold)
                + ", centerPlanetTime=" + fmt9(centerPlanetTime)
            + opt
                + " (running async; results will print soon)"
        );

        // The thread is a daemon, so by Java's rules it does not keep the JVM running at shutdown.
        // The field is assigned before start(), so a cancel issued right after this command finds
        // the thread.
        Thread t = new Thread(() -> runCompareSearchAsync(client, kind, minStrength, threshold, centerPlanetTime, newMoonFilterEnabled, newMoonMaxSepDeg, newMoonCenterDeg), "pse-compareSearch");
        t.setDaemon(true);
        activeCompareSearchThread = t;
        t.start();
        return 1;
    }

        /**
         * Runs on the worker thread. It runs the OLD hierarchical search, pauses briefly, then
         * runs the NEW lockTask benchmark, resetting telemetry before each run and taking a
         * snapshot after it, and finally prints a side-by-side summary. The external-busy flag,
         * eval telemetry, solar new-moon overrides, centre calibration and, for totality runs, the
         * scaling prerequisites are all changed here and put back in finally, so an interrupt,
         * early return or crash still restores them.
         */
        private static void runCompareSearchAsync(
            class_310 client,
            AstrocraftEclipseFinder.Kind kind,
            double minStrength,
            double threshold,
            double centerPlanetTime,
            Boolean newMoonFilterEnabled,
            Double newMoonMaxSepDeg,
            Integer newMoonCenterDeg
        ) {
        if (client == null) return;

        // Capture telemetry + memory around both runs.
        long THROTTLE_NANOS = 500_000L;
        // The previous values are captured before anything changes, so finally can restore exactly
        // what was there before this run.
        boolean prevTelemetry = AstrocraftEclipseFinder.isEvalTelemetryEnabled();
        AstrocraftEclipseFinder.SolarNewMoonFilterConfig prevSolarFilter = null;
        Integer prevSolarCenterCalibration = null;
        TotalityPrereqsScope totalityScope = null;

        try {
            // Set first so the lock task can see the finder as occupied for the whole run. Finally
            // clears it with a null reason as its very last step.
            AstrocraftEclipseLockTask.setExternalSearchBusy(true, "compareSearch");
            AstrocraftEclipseFinder.setEvalTelemetryEnabled(true);

            try {
                // Snapshotted before any override is applied, so both runs and the final cleanup
                // reset to the same calibration. A failed snapshot leaves null, which is then
                // passed to restore unchanged.
                prevSolarCenterCalibration = AstrocraftEclipseFinder.snapshotSolarNewMoonCenterCalibrationDegrees();
            } catch (Throwable ignored) {
                prevSolarCenterCalibration = null;
            }

            // Filter overrides are applied only when at least one option was given. Null options
            // are forwarded to the setters as they are. The snapshot taken here is what makes
            // finally restore the filter; without options nothing is snapshotted and nothing is
            // restored.
            if (kind == AstrocraftEclipseFinder.Kind.SOLAR
                    && (newMoonFilterEnabled != null || newMoonMaxSepDeg != null || newMoonCenterDeg != null)) {
                prevSolarFilter = AstrocraftEclipseFinder.snapshotSolarNewMoonFilterConfig();
                AstrocraftEclipseFinder.setSolarNewMoonFastRejectEnabledOverride(newMoonFilterEnabled);
                AstrocraftEclipseFinder.setSolarNewMoonMaxSeparationOverrideDegrees(newMoonMaxSepDeg);
                Integer centerOverride = newMoonCenterDeg;
                // -1 from the command means auto, which is passed to the finder as a null centre
                // override.
                if (centerOverride != null && centerOverride == -1) centerOverride = null; // auto
                AstrocraftEclipseFinder.setSolarNewMoonCenterOverrideDegrees(centerOverride);
            }

            // Totality runs apply the scaling prerequisites through TotalityPrereqsScope. The
            // scope stays open across both runs and is closed in finally.
            if (minStrength < 0.0D) {
                totalityScope = new TotalityPrereqsScope(client);
                if (totalityScope.applied) {
                    sendChat(client, "[Plagued Sun Eclipse] compareSearch(" + kind + ") totality prereqs: diameterScaleOverride=" + totalityScope.appliedDiameterScale + ", moonDeScaling=off");
                }
            }

            final long startNanos = System.nanoTime();
            final long PROGRESS_INTERVAL_NANOS = 2_000_000_000L; // 2 seconds
            // This is a one-element array so the lambda can update the last print time. Because it
            // starts at startNanos, the first progress line appears only about 2 s after the run
            // begins.
            final long[] lastProgress = new long[] { startNanos };

            // One throttled reporter is shared by both runs and keyed by stage "old" or "new".
            // Each line it prints adds the current eval telemetry and memory figures to the stage
            // detail.
            java.util.function.BiConsumer<String, String> progress = (stage, detail) -> {
                long now;
                try {
                    now = System.nanoTime();
                } catch (Throwable ignored) {
                    now = 0L;
                }

                // A non-positive reading, including the zero set by the catch, is treated as
                // unusable and the update is dropped.
                if (now <= 0L) return;

                // Print at most once per 2 seconds (first progress after ~2s, then throttled)
                if (lastProgress[0] > 0L) {
                    // Example: with the last print at 1.0 s, an update at 2.5 s is dropped because
                    // only 1.5 s have passed. An update at 3.1 s prints and moves the mark to 3.1
                    // s.
                    if (now - lastProgress[0] < PROGRESS_INTERVAL_NANOS) return;
                }

                lastProgress[0] = now;

                AstrocraftEclipseFinder.EvalTelemetrySnapshot tel = AstrocraftEclipseFinder.snapshotEvalTelemetry();
                sendChat(client, "[Plagued Sun Eclipse] compareSearch(" + kind + ") " + stage + ": "
                    + detail
                    + " | evalCalls=" + tel.evalCalls()
                    + " backpressure=" + tel.renderThreadBackpressure()
                    + " | " + fmtMem());
            };

            sendChat(client, "[Plagued Sun Eclipse] compareSearch(" + kind + ") starting OLD hierarchical scan... " + fmtMem());

            // Best-effort determinism: reset any drifting calibration so OLD and NEW start from the same baseline.
            try {
                // The calibration is restored before the OLD run, and again before the NEW run, so
                // both start from the snapshot taken at the top.
                AstrocraftEclipseFinder.restoreSolarNewMoonCenterCalibrationDegrees(prevSolarCenterCalibration);
            } catch (Throwable ignored) {
            }

            // Telemetry is reset so that oldTel counts only the OLD run's evaluations.
            AstrocraftEclipseFinder.resetEvalTelemetry();
            long t0 = System.nanoTime();
            AstrocraftEclipseFinder.SearchResult old;
            // Totality runs use searchHierarchicalSeekTotal, which keeps moving the window
            // forward. Other runs make one searchHierarchical call around the centre. In both
            // cases the cancel supplier reads the interrupt flag of the thread that calls it.
            if (minStrength < 0.0D) {
                old = searchHierarchicalSeekTotal(
                        kind,
                        minStrength,
                        centerPlanetTime,
                        progress,
                        () -> Thread.currentThread().isInterrupted());
            } else {
                old = AstrocraftEclipseFinder.searchHierarchical(
                        kind,
                        minStrength,
                        centerPlanetTime,
                        p -> {
                            if (p == null) return;
                            String detail = "pass=" + p.pass()
                                    + " i=" + p.i() + "/" + p.steps()
                                    + " best=" + fmt6(p.bestStrength()) + "@" + fmt9(p.bestTime());
                            progress.accept("old", detail);
                        },
                        () -> Thread.currentThread().isInterrupted());
            }
            long t1 = System.nanoTime();

            AstrocraftEclipseFinder.EvalTelemetrySnapshot oldTel = AstrocraftEclipseFinder.snapshotEvalTelemetry();

            // Only totality runs save their result, and only when the search reports ok;
            // maybeRecordCompareSearchTotality still applies its own threshold and duplicate
            // checks.
            if (minStrength < 0.0D) {
                if (old != null && old.ok()) {
                    maybeRecordCompareSearchTotality(client, kind, threshold, old.planetTime(), old.strength01(), "old");
                }
            }
            // A cancel between the runs skips the NEW benchmark and the summary. The return still
            // passes through finally, so all overrides are restored.
            if (Thread.currentThread().isInterrupted()) return;
            // Let the render thread drain anything queued during the OLD run so the NEW run doesn't get punished.
            try {
                // Parks the worker for at most 500,000 ns (0.5 ms); a failure here is ignored.
                java.util.concurrent.locks.LockSupport.parkNanos(THROTTLE_NANOS);
            } catch (Throwable ignored) {
            }

            sendChat(client, "[Plagued Sun Eclipse] compareSearch(" + kind + ") starting NEW lockTask benchmark... " + fmtMem());

            // Best-effort determinism: reset any drifting calibration so OLD and NEW start from the same baseline.
            try {
                AstrocraftEclipseFinder.restoreSolarNewMoonCenterCalibrationDegrees(prevSolarCenterCalibration);
            } catch (Throwable ignored) {
            }

            AstrocraftEclipseFinder.resetEvalTelemetry();
            long t2 = System.nanoTime();
            // This call blocks the worker until the benchmark finishes. It receives the client,
            // kind, minStrength and a progress callback, but not the centre or a cancel supplier.
            AstrocraftEclipseLockTask.BenchmarkResult newer = AstrocraftEclipseLockTask.benchmarkSearchBlocking(client, kind, minStrength, p -> {
                if (p == null) return;
                String detail = "phase=" + p.phase()
                        + " evals=" + p.evals()
                        + " advances=" + p.windowAdvances()
                        + " best=" + fmt6(p.bestStrength()) + "@" + fmt9(p.bestTime());
                progress.accept("new", detail);
            });
            long t3 = System.nanoTime();

            AstrocraftEclipseFinder.EvalTelemetrySnapshot newTel = AstrocraftEclipseFinder.snapshotEvalTelemetry();

            // Same rule as for the OLD result: only totality runs with an ok result try to record
            // it.
            if (minStrength < 0.0D) {
                if (newer != null && newer.ok()) {
                    maybeRecordCompareSearchTotality(client, kind, threshold, newer.planetTime(), newer.strength01(), "new");
                }
            }

            // Result text has three shapes. An ok result gives "ok strength=… @ …". A failure with
            // a finite best strength and time gives "fail <message> (best …)". Any other failure
            // gives only "fail <message>".
            String oldRes;
            if (old.ok()) {
                oldRes = "ok strength=" + fmt6(old.strength01()) + " @ " + fmt9(old.planetTime());
            } else if (Double.isFinite(old.planetTime()) && Double.isFinite(old.strength01())) {
                oldRes = "fail " + old.message() + " (best strength=" + fmt6(old.strength01()) + " @ " + fmt9(old.planetTime()) + ")";
            } else {
                oldRes = "fail " + old.message();
            }

            String newRes;
            if (newer.ok()) {
                newRes = "ok strength=" + fmt6(newer.strength01()) + " @ " + fmt9(newer.planetTime());
            } else if (Double.isFinite(newer.planetTime()) && Double.isFinite(newer.strength01())) {
                newRes = "fail " + newer.message() + " (best strength=" + fmt6(newer.strength01()) + " @ " + fmt9(newer.planetTime()) + ")";
            } else {
                newRes = "fail " + newer.message();
            }

            sendChat(client, "[Plagued Sun Eclipse] Old(hierarchical): " + oldRes);
            // Wall time is the nanoTime difference around the OLD search alone, and the counters
            // come from the snapshot taken right after it.
            sendChat(client, "[Plagued Sun Eclipse]   wall=" + fmtMs(t1 - t0)
                    + ", evalCalls=" + oldTel.evalCalls()
                    + ", nulls=" + oldTel.evalNullResults()
                    + ", fastReject(solarNewMoon)=" + oldTel.fastRejectSolarNewMoon()
                    + ", occultCalcs=" + oldTel.occultationCalcs()
                    + ", backpressure=" + oldTel.renderThreadBackpressure());

            sendChat(client, "[Plagued Sun Eclipse] New(lockTask): " + newRes + " (evals=" + newer.evals() + ", advances=" + newer.windowAdvances() + ")");
            // Wall time here spans only the benchmarkSearchBlocking call, so the 0.5 ms pause and
            // the calibration reset are not counted.
            sendChat(client, "[Plagued Sun Eclipse]   wall=" + fmtMs(t3 - t2)
                    + ", evalCalls=" + newTel.evalCalls()
                    + ", nulls=" + newTel.evalNullResults()
                    + ", fastReject(solarNewMoon)=" + newTel.fastRejectSolarNewMoon()
                    + ", occultCalcs=" + newTel.occultationCalcs()
                    + ", backpressure=" + newTel.renderThreadBackpressure());
        } catch (Throwable t) {
            // Only the exception's simple class name reaches chat.
            sendChat(client, "[Plagued Sun Eclipse] compareSearch crashed: " + t.getClass().getSimpleName());
        } finally {
            // The identity check keeps a newer worker, started by a later compareSearch,
            // registered in the field.
            if (activeCompareSearchThread == Thread.currentThread()) {
                activeCompareSearchThread = null;
            }

            // Closing the scope puts the moon de-scaling and ritual scale overrides back and
            // rebuilds the finder. A close error is swallowed so the remaining restores still run.
            if (totalityScope != null) {
                try {
                    totalityScope.close();
                } catch (Throwable ignored) {
                }
            }

            AstrocraftEclipseFinder.setEvalTelemetryEnabled(prevTelemetry);

            // This runs only when a filter snapshot was taken, meaning options were given for a
            // solar run.
            if (prevSolarFilter != null) {
                AstrocraftEclipseFinder.restoreSolarNewMoonFilterConfig(prevSolarFilter);
            }

            try {
                AstrocraftEclipseFinder.restoreSolarNewMoonCenterCalibrationDegrees(prevSolarCenterCalibration);
            } catch (Throwable ignored) {
            }

            // The busy flag is cleared last, after every other setting has been restored.
            AstrocraftEclipseLockTask.setExternalSearchBusy(false, null);
        }
    }

    /**
     * Guard that, on construction, records the moon de-scaling runtime override and the ritual
     * diameter-scale override. It then forces de-scaling off, applies the configured ritual scale
     * clamped to 1..100000, syncs the scale and rebuilds the finder. close puts both overrides
     * back, then syncs and rebuilds again. Each step swallows its own errors, so one failing step
     * does not skip the rest.
     */
    @Environment(EnvType.CLIENT)
    private static final class TotalityPrereqsScope implements AutoCloseable {
        /**
         * Read by runCompareSearchAsync for its chat line. appliedDiameterScale stays -1 when
         * reading the client config threw.
         */
        final boolean applied;
        final int appliedDiameterScale;

        /**
         * A null moon override means none was set, and close then clears it. A ritual override of
         * -1 or any non-positive value also means none was set, and close then clears that
         * override.
         */
        private final Boolean prevMoonDeScalingOverride;
        private final int prevRitualDiameterScaleOverride;

        private TotalityPrereqsScope(class_310 client) {
            boolean ok = false;
            Boolean prevMoon = null;
            int prevRitual = -1;

            int desiredScale = -1;

            try {
                prevMoon = PseClientConfig.getRuntimeMoonDeScalingOverride();
            } catch (Throwable ignored) {
                prevMoon = null;
            }

            try {
                prevRitual = AstrocraftDiameterScaleSync.getRitualDiameterScaleOverrideOrMinusOne();
            } catch (Throwable ignored) {
                prevRitual = -1;
            }

            // Turn moon de-scaling off for the search.
            try {
                PseClientConfig.setRuntimeMoonDeScalingOverride(false);
            } catch (Throwable ignored) {
            }

            // Apply the ritual diameterScale, clamped to 1..100000.
            try {
                // Clamping example: a configured 0 becomes 1 and 250000 becomes 100000, while 36
                // passes through unchanged.
                desiredScale = PseClientConfig.get().ritualAstrocraftDiameterScale;
                if (desiredScale < 1) desiredScale = 1;
                if (desiredScale > 100000) desiredScale = 100000;
                AstrocraftDiameterScaleSync.setRitualDiameterScaleOverride(desiredScale);
            } catch (Throwable ignored) {
            }

            // Apply immediately + ensure the finder rebuilds with the override visible.
            try {
                // tick is called right away so the new override takes effect before the finder
                // rebuilds.
                AstrocraftDiameterScaleSync.tick(client);
            } catch (Throwable ignored) {
            }

            try {
                // forceRebuild is tried only when forceHardRebuild throws, and an error from that
                // fallback is swallowed.
                AstrocraftEclipseFinder.forceHardRebuild();
            } catch (Throwable ignored) {
                try {
                    AstrocraftEclipseFinder.forceRebuild();
                } catch (Throwable ignored2) {
                }
            }

            // applied is set to true after all the steps, whichever of them failed.
            ok = true;

            this.prevMoonDeScalingOverride = prevMoon;
            this.prevRitualDiameterScaleOverride = prevRitual;
            this.appliedDiameterScale = desiredScale;
            this.applied = ok;
        }

        /**
         * Restores both overrides to what the constructor saw, then runs tick and a rebuild like
         * the constructor did. It takes the client again from class_310.method_1551(), because the
         * scope keeps no client reference.
         */
        @Override
        public void close() {
            try {
                if (this.prevMoonDeScalingOverride == null) {
                    PseClientConfig.clearRuntimeMoonDeScalingOverride();
                } else {
                    PseClientConfig.setRuntimeMoonDeScalingOverride(this.prevMoonDeScalingOverride);
                }
            } catch (Throwable ignored) {
            }

            try {
                if (this.prevRitualDiameterScaleOverride > 0) {
                    AstrocraftDiameterScaleSync.setRitualDiameterScaleOverride(this.prevRitualDiameterScaleOverride);
                } else {
                    AstrocraftDiameterScaleSync.clearRitualDiameterScaleOverride();
                }
            } catch (Throwable ignored) {
            }

            try {
                AstrocraftDiameterScaleSync.tick(class_310.method_1551());
            } catch (Throwable ignored) {
            }

            try {
                AstrocraftEclipseFinder.forceHardRebuild();
            } catch (Throwable ignored) {
                try {
                    AstrocraftEclipseFinder.forceRebuild();
                } catch (Throwable ignored2) {
                }
            }
        }
    }

    /**
     * Calls searchHierarchical repeatedly, moving the centre forward 4 years each time (100.0,
     * then 104.0, then 108.0, and so on). It returns the first result reporting ok. It also tracks
     * the strongest finite result across windows, so a cancellation returns fail("Cancelled") with
     * that best time and strength, or NaN if none was found. The loop ends only on success or
     * cancellation.
     */
    private static AstrocraftEclipseFinder.SearchResult searchHierarchicalSeekTotal(
            AstrocraftEclipseFinder.Kind kind,
            double minStrength,
            double centerPlanetTime,
            java.util.function.BiConsumer<String, String> progress,
            java.util.function.BooleanSupplier cancelled
    ) {
        final double HALF_WINDOW = 2.0D;
        final double COARSE_STEP = 0.01D;
        final double ADVANCE_YEARS = 4.0D;

        double center = centerPlanetTime;

        double globalBestTime = Double.NaN;
        double globalBestStrength = Double.NaN;
        int advances = 0;

        while (true) {
            try {
                // An error thrown by the supplier is ignored and the search continues.
                if (cancelled != null && cancelled.getAsBoolean()) {
                    return AstrocraftEclipseFinder.SearchResult.fail("Cancelled", globalBestTime, globalBestStrength);
                }
            } catch (Throwable ignored) {
            }

            // This is a final copy of the advance count, because the progress lambda cannot
            // capture the changing loop variable.
            final int advNow = advances;
            AstrocraftEclipseFinder.SearchResult r = AstrocraftEclipseFinder.searchHierarchical(
                    kind,
                    minStrength,
                    center,
                    p -> {
                        if (p == null) return;
                        String detail = "adv=" + advNow
                                + " pass=" + p.pass()
                                + " i=" + p.i() + "/" + p.steps()
                                + " best=" + fmt6(p.bestStrength()) + "@" + fmt9(p.bestTime());
                        progress.accept("old", detail);
                    },
                    cancelled);

            if (r != null && Double.isFinite(r.strength01())) {
                // The strict > keeps the earlier window's result when strengths are equal.
                if (!Double.isFinite(globalBestStrength) || r.strength01() > globalBestStrength) {
                    globalBestStrength = r.strength01();
                    globalBestTime = r.planetTime();
                }
            }

            if (r != null && r.ok()) {
                return r;
            }

            center += ADVANCE_YEARS;
            advances++;
        }
    }

    /**
     * Used memory is total minus free heap; for example 4.0 GiB total and 1.5 GiB free prints
     * memUsed=2.5GiB. Any error yields "mem=?".
     */
    private static String fmtMem() {
        try {
            Runtime rt = Runtime.getRuntime();
            long used = rt.totalMemory() - rt.freeMemory();
            long total = rt.totalMemory();
            long max = rt.maxMemory();
            // Print in GiB with 1 decimal.
            return "memUsed=" + fmtGiB1(used) + "GiB total=" + fmtGiB1(total) + "GiB max=" + fmtGiB1(max) + "GiB";
        } catch (Throwable ignored) {
            return "mem=?";
        }
    }

    /**
     * Divides by 1024³ and prints one decimal, so 1610612736 bytes gives "1.5". Zero or negative
     * input gives "0.0".
     */
    private static String fmtGiB1(long bytes) {
        if (bytes <= 0L) return "0.0";
        double gib = bytes / (1024.0D * 1024.0D * 1024.0D);
        return String.format(java.util.Locale.ROOT, "%.1f", gib);
    }

    /**
     * Used from worker threads: it wraps the delivery in client.execute instead of writing inline,
     * and drops the message silently when client or field_1724 is null or anything throws.
     */
    private static void sendChat(class_310 client, String msg) {
        try {
            if (client == null) return;
            client.execute(() -> {
                try {
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(class_2561.method_43470(msg), false);
                    }
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prints nine decimals with Locale.ROOT so the decimal separator is always '.'. NaN and
     * infinities print as "?".
     */
    private static String fmt9(double v) {
        if (!Double.isFinite(v)) return "?";
        return String.format(java.util.Locale.ROOT, "%.9f", v);
    }

    /**
     * Same as fmt9 with six decimals, for example 0.9999995 prints as "1.000000" because the value
     * is rounded.
     */
    private static String fmt6(double v) {
        if (!Double.isFinite(v)) return "?";
        return String.format(java.util.Locale.ROOT, "%.6f", v);
    }

        /**
         * Clamps the configured totality threshold to 0..1. For example 1.5 gives 1.0 and -0.2
         * gives 0.0. NaN, an infinity or any config error gives 0.999999.
         */
        private static double getTotalityThresholdSafe() {
            try {
                double t = PseCommonConfig.get().ritualTotalityThreshold;
                if (!Double.isFinite(t)) return 0.999999D;
                if (t < 0.0D) return 0.0D;
                return (t > 1.0D) ? 1.0D : t;
            } catch (Throwable ignored) {
                return 0.999999D;
            }
        }

        /**
         * Chooses the probe time in this order: a finite argument, then the planet time of an
         * enabled override if finite, then the first candidate the time store returns for this
         * kind at the totality threshold, then the current planet time read by reflection. It
         * returns null when none of these gives a finite value. A NaN argument falls through to
         * the next source.
         */
        private static Double resolveProbeTime(class_310 client, AstrocraftEclipseFinder.Kind kind, Double providedPlanetTime) {
            if (providedPlanetTime != null && Double.isFinite(providedPlanetTime)) return providedPlanetTime;

            // Prefer active lock override (common for precision checks).
            try {
                if (AstrocraftTimeOverrideState.isEnabled()) {
                    double t = AstrocraftTimeOverrideState.getPlanetTime();
                    if (Double.isFinite(t)) return t;
                }
            } catch (Throwable ignored) {
            }

            // Otherwise, pick a saved totality time for this kind.
            try {
                double threshold = getTotalityThresholdSafe();
                List<Double> candidates = AstrocraftEclipseTimeStore.pickCandidateTimes(client, kind, threshold, 1);
                if (candidates != null && !candidates.isEmpty()) {
                    Double t = candidates.get(0);
                    if (t != null && Double.isFinite(t)) return t;
                }
            } catch (Throwable ignored) {
            }

            // Fallback: current astrocraft planet time.
            try {
                Double t = tryGetPlanetTime();
                return (t == null || !Double.isFinite(t)) ? null : t;
            } catch (Throwable ignored) {
                return null;
            }
        }

        /**
         * Samples strength at the base time and at base ± dT for dT from 1e-9 to 1e-2 years. It
         * reports the smallest dT whose strength differs by at least strengthEps and, when the
         * base is at totality, the smallest dT where either side drops below the threshold. It
         * returns 0 only when no client exists, the mod is absent, no time can be resolved or the
         * base evaluation throws.
         */
        private static int probePrecisionFromCommand(FabricClientCommandSource source, AstrocraftEclipseFinder.Kind kind, Double providedPlanetTime, double strengthEps) {
            class_310 client = class_310.method_1551();
            if (client == null) {
                source.sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] No MinecraftClient."));
                return 0;
            }
            if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
                source.sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded."));
                return 0;
            }

        Double baseTimeBoxed = resolveProbeTime(client, kind, providedPlanetTime);
        if (baseTimeBoxed == null) {
                source.sendFeedback(class_2561.method_43470(
                    "[Plagued Sun Eclipse] No planetTime available. Provide one, or lock a total eclipse first (e.g. /pseclipseclient astrocraft "
                        + (kind == AstrocraftEclipseFinder.Kind.SOLAR ? "solar" : "lunar")
                        + " lock total)."
                ));
                return 0;
            }

        double baseTime = baseTimeBoxed;
        // A NaN or negative epsilon falls back to 1e-6. The command already bounds the value to
        // 0..1, so this guards direct calls.
        if (!Double.isFinite(strengthEps) || strengthEps < 0.0) strengthEps = 1.0e-6;

            double threshold = getTotalityThresholdSafe();
            double s0;
            try {
                s0 = AstrocraftEclipseFinder.evaluateStrength(kind, baseTime);
            } catch (Throwable t) {
                source.sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Failed to evaluate strength at baseTime."));
                return 0;
            }

            source.sendFeedback(class_2561.method_43470(
                    "[Plagued Sun Eclipse] Precision probe (" + kind + "): baseStrength=" + fmt6(s0)
                            + " @ planetTime=" + fmt9(baseTime)
                            + " (totalityThreshold=" + fmt6(threshold) + ")"
            ));
            source.sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Sampling strength at planetTime +/- dT (dT in years):"));

            // The steps are whole decades in ascending order, so the first hit recorded for each
            // question is also the smallest sampled dT.
            double[] deltas = new double[] {
                    1.0e-9, 1.0e-8, 1.0e-7, 1.0e-6, 1.0e-5, 1.0e-4, 1.0e-3, 1.0e-2
            };

            Double firstDeltaThatChanges = null;
            Double firstDeltaThatBreaksTotality = null;

            for (double d : deltas) {
                double sp;
                double sm;
                try {
                    sp = AstrocraftEclipseFinder.evaluateStrength(kind, baseTime + d);
                    sm = AstrocraftEclipseFinder.evaluateStrength(kind, baseTime - d);
                } catch (Throwable ignored) {
                    // An evaluation error prints "error" for this dT and moves to the next one,
                    // leaving both hit markers unchanged.
                    source.sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse]  dT=" + fmt9(d) + "  (+/-) strength: error"));
                    continue;
                }

                // Non-finite sides contribute nothing, so if both sides or the base are NaN the
                // difference stays 0.0 and cannot count as a change.
                double maxAbsDiff = 0.0;
                if (Double.isFinite(sp) && Double.isFinite(s0)) maxAbsDiff = Math.max(maxAbsDiff, Math.abs(sp - s0));
                if (Double.isFinite(sm) && Double.isFinite(s0)) maxAbsDiff = Math.max(maxAbsDiff, Math.abs(sm - s0));

                if (firstDeltaThatChanges == null && maxAbsDiff >= strengthEps) {
                    firstDeltaThatChanges = d;
                }

                // "Totality" boundary: the first dT where either side is < threshold while base is >= threshold.
                if (firstDeltaThatBreaksTotality == null && Double.isFinite(s0) && (s0 + 1.0e-12 >= threshold)) {
                    // Example: base 1.0 against a threshold of 0.999999. If dT=1e-4 gives
                    // s(t+dT)=0.999998, the minimum is below the threshold and 1e-4 is recorded,
                    // provided no smaller dT already broke totality.
                    double min = Double.POSITIVE_INFINITY;
                    if (Double.isFinite(sp)) min = Math.min(min, sp);
                    if (Double.isFinite(sm)) min = Math.min(min, sm);

                    // The same 1e-12 slack as the base test, so a side equal to the threshold
                    // still counts as inside totality.
                    if (min + 1.0e-12 < threshold) {
                        firstDeltaThatBreaksTotality = d;
                    }
                }

                source.sendFeedback(class_2561.method_43470(
                        "[Plagued Sun Eclipse]  dT=" + fmt9(d)
                                + "  s(t+dT)=" + fmt6(sp)
                                + "  s(t-dT)=" + fmt6(sm)
                                + "  max|dS|=" + fmt6(maxAbsDiff)
                ));
            }

            if (firstDeltaThatChanges != null) {
                source.sendFeedback(class_2561.method_43470(
                        "[Plagued Sun Eclipse] Smallest sampled dT with |dS| >= " + fmt6(strengthEps) + " was dT~" + fmt9(firstDeltaThatChanges) + " years."
                ));
            } else {
                source.sendFeedback(class_2561.method_43470(
                        "[Plagued Sun Eclipse] No strength change >= " + fmt6(strengthEps) + " observed up to dT=1e-2 years (sampled)."
                ));
            }

            // Plateau lines appear only when the base itself is at totality, because the break
            // marker can only be set in that case.
            if (Double.isFinite(s0) && (s0 + 1.0e-12 >= threshold)) {
                if (firstDeltaThatBreaksTotality != null) {
                    source.sendFeedback(class_2561.method_43470(
                            "[Plagued Sun Eclipse] Totality plateau half-width is <~" + fmt9(firstDeltaThatBreaksTotality) + " years (sampled)."
                    ));
                } else {
                    source.sendFeedback(class_2561.method_43470(
                            "[Plagued Sun Eclipse] Still >= totalityThreshold at all sampled dT up to 1e-2 years; plateau is at least that wide (sampled)."
                    ));
                }
            }

            source.sendFeedback(class_2561.method_43470(
                    "[Plagued Sun Eclipse] Tip: if your 'cur=@time' looks like it cycles, that's often refine oscillating around bestTime with a shrinking step (so only small decimals change)."
            ));

            return 1;
        }

        /**
         * Adds buildPresetsRange minScale maxScale step countPerScale under the given kind node.
         * Scales are each limited to 1..100000 and count to 1..64. The literal total and the bare
         * form both pass -1.0, so both use totality, while a minStrength argument in 0..1 passes
         * its value.
         */
        private static void addBuildPresetsRange(LiteralArgumentBuilder<FabricClientCommandSource> parent, AstrocraftEclipseFinder.Kind kind) {
        LiteralArgumentBuilder<FabricClientCommandSource> buildPresetsRange = ClientCommandManager.<FabricClientCommandSource>literal("buildPresetsRange");

        RequiredArgumentBuilder<FabricClientCommandSource, Integer> min = ClientCommandManager.argument("minScale", IntegerArgumentType.integer(1, 100000));
        RequiredArgumentBuilder<FabricClientCommandSource, Integer> max = ClientCommandManager.argument("maxScale", IntegerArgumentType.integer(1, 100000));
        RequiredArgumentBuilder<FabricClientCommandSource, Integer> step = ClientCommandManager.argument("step", IntegerArgumentType.integer(1, 100000));
        RequiredArgumentBuilder<FabricClientCommandSource, Integer> count = ClientCommandManager.argument("countPerScale", IntegerArgumentType.integer(1, 64));

        count.then(ClientCommandManager.literal("total")
            .executes(ctx -> buildPresetsFromRange(
                ctx.getSource(),
                kind,
                IntegerArgumentType.getInteger(ctx, "minScale"),
                IntegerArgumentType.getInteger(ctx, "maxScale"),
                IntegerArgumentType.getInteger(ctx, "step"),
                -1.0D,
                IntegerArgumentType.getInteger(ctx, "countPerScale")
            )));

        count.then(ClientCommandManager.argument("minStrength", DoubleArgumentType.doubleArg(0.0, 1.0))
            .executes(ctx -> buildPresetsFromRange(
                ctx.getSource(),
                kind,
                IntegerArgumentType.getInteger(ctx, "minScale"),
                IntegerArgumentType.getInteger(ctx, "maxScale"),
                IntegerArgumentType.getInteger(ctx, "step"),
                DoubleArgumentType.getDouble(ctx, "minStrength"),
                IntegerArgumentType.getInteger(ctx, "countPerScale")
            )));

        count.executes(ctx -> buildPresetsFromRange(
            ctx.getSource(),
            kind,
            IntegerArgumentType.getInteger(ctx, "minScale"),
            IntegerArgumentType.getInteger(ctx, "maxScale"),
            IntegerArgumentType.getInteger(ctx, "step"),
            -1.0D,
            IntegerArgumentType.getInteger(ctx, "countPerScale")
        ));

        // The chain is attached from the innermost builder outwards. Brigadier's then(builder)
        // builds the child node at the moment it is called, so children added to a builder after
        // it has been attached would be lost. The same rule is why the compareSearch options are
        // added before compareTotal goes under node.
        step.then(count);
        max.then(step);
        min.then(max);
        buildPresetsRange.then(min);
        parent.then(buildPresetsRange);
        }

    /**
     * Registers the single pseclipseclient root with playsound, sounddiag, debugtext and the
     * astrocraft subtree. The root is handed to the dispatcher only after every child has been
     * attached, for the same build-on-attach reason.
     */
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        LiteralArgumentBuilder<FabricClientCommandSource> root = ClientCommandManager.literal("pseclipseclient");

        root.then(ClientCommandManager.literal("playsound")
            .executes(ctx -> {
                // Play test sound
                class_310 client = class_310.method_1551();
                // Plays the effigy loop at 1.0f through class_1109.method_4758. This handler does
                // not check the client for null.
                client.method_1483().method_4873(class_1109.method_4758(
                    PseSoundEvents.ECLIPSE_EFFIGY_LOOP,
                    1.0f
                ));
                ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Played sound: plaguedsuneclipse:eclipse_effigy_loop"));
                return 1;
            }));

                root.then(ClientCommandManager.literal("sounddiag")
                                .executes(ctx -> {
                                        class_310 client = class_310.method_1551();
                                        // Reads the volumes of two sound categories, reported as
                                        // master and players, so a silent test can be traced to a
                                        // muted category.
                                        float master = client.field_1690.method_1630(class_3419.field_15250);
                                        float players = client.field_1690.method_1630(class_3419.field_15248);
                                        ctx.getSource().sendFeedback(class_2561.method_43470(
                                                        "[Plagued Sun Eclipse] Sound volumes: master=" + master + ", players=" + players
                                        ));

                                        ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Playing vanilla test sound + effigy sound..."));
                                        // Plays a built-in sound (class_3417.field_14627) first
                                        // and the effigy sound after it, so one can tell whether
                                        // the problem is the mod's sound or audio in general.
                                        client.method_1483().method_4873(class_1109.method_4758(
                                                        class_3417.field_14627,
                                                        1.0f
                                        ));
                                        client.method_1483().method_4873(class_1109.method_4758(
                                                        PseSoundEvents.ECLIPSE_EFFIGY_LOOP,
                                                        1.0f
                                        ));
                                        return 1;
                                }));

        root.then(
                ClientCommandManager.literal("debugtext")
                    .then(ClientCommandManager.literal("on")
                        .executes(ctx -> setDebugText(ctx.getSource(), true)))
                    .then(ClientCommandManager.literal("off")
                        .executes(ctx -> setDebugText(ctx.getSource(), false)))
                    .then(ClientCommandManager.literal("toggle")
                        .executes(ctx -> {
                            // Toggle inverts the current common-config value, and setDebugText
                            // then saves it and confirms in chat.
                            boolean newState = !PseCommonConfig.get().enableDebugText;
                            return setDebugText(ctx.getSource(), newState);
                        }))
                    .executes(ctx -> {
                        boolean enabled = PseCommonConfig.get().enableDebugText;
                        ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Debug text: " + (enabled ? "ENABLED" : "DISABLED")));
                        return 1;
                    })
        );

        LiteralArgumentBuilder<FabricClientCommandSource> astrocraft = ClientCommandManager.<FabricClientCommandSource>literal("astrocraft");

        // Per-kind lock commands: /pseclipseclient astrocraft solar ... and /pseclipseclient astrocraft lunar ...
        LiteralArgumentBuilder<FabricClientCommandSource> solar = buildAstrocraftKindNode(
            "solar",
            AstrocraftEclipseFinder.Kind.SOLAR,
            0.3,
            -1.0
        );
        // Solar and lunar both default lock and compareSearch to 0.3. For buildPresets solar
        // defaults to -1.0, which is totality, while lunar uses 0.3.
        LiteralArgumentBuilder<FabricClientCommandSource> lunar = buildAstrocraftKindNode(
            "lunar",
            AstrocraftEclipseFinder.Kind.LUNAR,
            0.3,
            0.3
        );

        astrocraft.then(solar);
        astrocraft.then(lunar);

        astrocraft.then(ClientCommandManager.literal("unlock")
            .executes(ctx -> {
                // unlock first disables the time override, then cancels the compareSearch worker
                // and the lock, collector and preset-build tasks. It then clears the runtime
                // overrides, reverts ritual tweaks, reapplies the saved client config, and finally
                // syncs and hard-rebuilds so the finder sees the restored values.
                class_310 client = class_310.method_1551();
                AstrocraftTimeOverrideState.disable();
                cancelCompareSearch(client, "unlock");
                AstrocraftEclipseLockTask.cancel(client, "unlock");
                AstrocraftEclipseLockTask.cancelCollector(client, "unlock");
                AstrocraftEclipseLockTask.cancelPresetBuild(client, "unlock");

                // Ensure any ritual totality prereq overrides are cleared.
                try {
                    // These are cleared outright here, unlike TotalityPrereqsScope.close, which
                    // restores the previous values.
                    PseClientConfig.clearRuntimeMoonDeScalingOverride();
                } catch (Throwable ignored) {
                }
                try {
                    AstrocraftDiameterScaleSync.clearRitualDiameterScaleOverride();
                } catch (Throwable ignored) {
                }
                EclipseRitualClient.revertPermanentRitualTweaksIfPossible(client, "unlock");
                try {
                    // applyToRuntime runs after the overrides are cleared, so the saved config
                    // values take effect. The tick and rebuild below share one try, so a tick
                    // error also skips the rebuild.
                    PseClientConfig.applyToRuntime();
                } catch (Throwable ignored) {
                }
                try {
                    AstrocraftDiameterScaleSync.tick(client);
                    AstrocraftEclipseFinder.forceHardRebuild();
                } catch (Throwable ignored) {
                }

                ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Released Astrocraft time lock."));
                return 1;
            }));

        astrocraft.then(ClientCommandManager.literal("cancel")
            .executes(ctx -> {
                // cancel stops the same four kinds of background work as unlock but leaves the
                // time override and scaling overrides in place.
                cancelCompareSearch(class_310.method_1551(), "cancel");
                AstrocraftEclipseLockTask.cancel(class_310.method_1551(), "command");
                AstrocraftEclipseLockTask.cancelCollector(class_310.method_1551(), "command");
                AstrocraftEclipseLockTask.cancelPresetBuild(class_310.method_1551(), "command");
                return 1;
            }));

        // Astrocraft time/config helpers (Astrocraft-specific)
        astrocraft.then(ClientCommandManager.literal("time")
            .executes(ctx -> {
                if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
                    ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded."));
                    return 0;
                }
                // Reads the planet time directly by reflection, without going through
                // AstrocraftEclipseFinder. A null result covers a missing class or method and a
                // non-numeric return value.
                Double t = tryGetPlanetTime();
                if (t == null) {
                    ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Could not query Astrocraft planet time."));
                    return 0;
                }
                ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft planetTime=" + t));
                return 1;
            }));

        astrocraft.then(ClientCommandManager.literal("moonPhase")
            .executes(ctx -> {
                if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
                    ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded."));
                    return 0;
                }

                AstrocraftEclipseFinder.Result time = AstrocraftEclipseFinder.getCurrentPlanetTime();
                // A failed time query is shown as NaN, and the phase is still read.
                double t = time.ok() ? time.lockedTime() : Double.NaN;
                boolean override = AstrocraftTimeOverrideState.isEnabled();

                AstrocraftEclipseFinder.MoonPhaseResult phase = AstrocraftEclipseFinder.getMoonPhase(true);
                if (!phase.ok()) {
                    ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Moon phase read failed: " + phase.message()));
                    ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] planetTime=" + t + ", timeOverride=" + (override ? "on" : "off")));
                    return 0;
                }

                Integer center = phase.solarNewMoonCenterDegrees();
                String centerStr = (center == null) ? "unknown" : String.valueOf(center);
                double sep = phase.separationDegrees();

                // Show a "distance to new moon" metric for debugging/threshold tuning.
                double distToNewMoon;
                // distToNewMoon examples: with an unknown centre and sep 170 it is min(170, 10) =
                // 10. With centre 180 and sep 175 it is 5. With any other centre it is sep itself,
                // so sep 12 gives 12. A non-finite sep gives NaN.
                if (!Double.isFinite(sep)) {
                    distToNewMoon = Double.NaN;
                } else if (center == null) {
                    distToNewMoon = Math.min(sep, Math.abs(180.0D - sep));
                } else if (center == 180) {
                    distToNewMoon = Math.abs(180.0D - sep);
                } else {
                    distToNewMoon = sep;
                }

                ctx.getSource().sendFeedback(class_2561.method_43470(
                        "[Plagued Sun Eclipse] planetTime=" + t + ", timeOverride=" + (override ? "on" : "off")
                ));

                ctx.getSource().sendFeedback(class_2561.method_43470(
                        "[Plagued Sun Eclipse] Moon getPhase(): raw=" + phase.rawPhaseDegrees()
                                + " deg, phaseNorm=" + phase.separationDegrees()
                                + " deg, distToSolarNewMoonCenter=" + distToNewMoon
                                + " deg" + " (solarNewMoonCenter=" + centerStr + ")"
                ));
                return 1;
            }));

        astrocraft.then(ClientCommandManager.literal("setTime")
                .then(ClientCommandManager.argument("planetTime", DoubleArgumentType.doubleArg())
                        .executes(ctx -> {
                            if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded."));
                                return 0;
                            }
                            double t = DoubleArgumentType.getDouble(ctx, "planetTime");
                            if (!Double.isFinite(t)) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] planetTime must be finite."));
                                return 0;
                            }

                            // Cancel automation/lock workflows to avoid fighting the override.
                            AstrocraftEclipseLockTask.cancel(class_310.method_1551(), "setTime");
                            AstrocraftEclipseLockTask.cancelCollector(class_310.method_1551(), "setTime");
                            AstrocraftEclipseLockTask.cancelPresetBuild(class_310.method_1551(), "setTime");

                            // The override is enabled only after the lock, collector and preset
                            // tasks are cancelled. The hard rebuild then makes the finder use the
                            // new time.
                            AstrocraftTimeOverrideState.enable(t, "pseclipse-setTime");
                            AstrocraftEclipseFinder.forceHardRebuild();
                            ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Set Astrocraft time override: planetTime=" + t));
                            return 1;
                        })));

        astrocraft.then(ClientCommandManager.literal("yearLength")
                .then(ClientCommandManager.argument("years", DoubleArgumentType.doubleArg(0.0001))
                        .executes(ctx -> {
                            double years = DoubleArgumentType.getDouble(ctx, "years");
                            if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded."));
                                return 0;
                            }
                            // The command accepts years of at least 0.0001. trySetPlanetTimeOption
                            // writes it with setDouble when the field is a double and with a
                            // generic set otherwise.
                            boolean ok = trySetPlanetTimeOption("yearLength", years);
                            if (!ok) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Failed to set Astrocraft yearLength (field not found or inaccessible)."));
                                return 0;
                            }
                            ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Set Astrocraft planetTimeOptions.yearLength=" + years + " (smaller = faster natural cycles/eclipses)."));
                            return 1;
                        })));

        astrocraft.then(ClientCommandManager.literal("liveMode")
                .then(ClientCommandManager.argument("enabled", BoolArgumentType.bool())
                        .executes(ctx -> {
                            boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                            if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded."));
                                return 0;
                            }
                            // A boolean field receives the value through setBoolean; any other
                            // field type goes through the generic set path.
                            boolean ok = trySetPlanetTimeOption("liveMode", enabled);
                            if (!ok) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Failed to set Astrocraft liveMode (field not found or inaccessible)."));
                                return 0;
                            }
                            ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Set Astrocraft planetTimeOptions.liveMode=" + enabled));
                            return 1;
                        })));

        astrocraft.then(ClientCommandManager.literal("updateTime")
                .then(ClientCommandManager.argument("ticks", IntegerArgumentType.integer(1, 1200))
                        .executes(ctx -> {
                            int ticks = IntegerArgumentType.getInteger(ctx, "ticks");
                            if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded."));
                                return 0;
                            }
                            // ticks is limited to 1..1200 and is written with setInt when the
                            // target field is an int.
                            boolean ok = trySetConfigField("updateTime", ticks);
                            if (!ok) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Failed to set Astrocraft updateTime (field not found or inaccessible)."));
                                return 0;
                            }
                            ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Set Astrocraft updateTime=" + ticks));
                            return 1;
                        })));

        astrocraft.then(ClientCommandManager.literal("saSizeSync")
            .then(ClientCommandManager.argument("enabled", BoolArgumentType.bool())
                .executes(ctx -> {
                    boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                    // The in-memory config is changed first, then applied to runtime, then
                    // persisted, so the change takes effect even if saving fails afterwards.
                    PseClientConfig.get().enableSolarApocalypseSunScaling = enabled;
                    PseClientConfig.applyToRuntime();
                    PseClientConfig.save();
                    ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Solar Apocalypse -> Astrocraft diameterScale sync: " + (enabled ? "ENABLED" : "DISABLED")));
                    return 1;
                }))
            .executes(ctx -> {
                ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Solar Apocalypse -> Astrocraft diameterScale sync: " + (PseClientConfig.get().enableSolarApocalypseSunScaling ? "ENABLED" : "DISABLED")));
                return 1;
            }));

        astrocraft.then(ClientCommandManager.literal("moonDeScaling")
            .then(ClientCommandManager.argument("enabled", BoolArgumentType.bool())
                .executes(ctx -> {
                    boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                    // Clearing the runtime override after changing the saved flag makes the saved
                    // value the effective one straight away.
                    PseClientConfig.get().enableMoonDeScaling = enabled;

                    // Clear any runtime override so the saved setting applies.
                    PseClientConfig.clearRuntimeMoonDeScalingOverride();
                    PseClientConfig.save();

                    ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Moon de-scaling: " + (enabled ? "ENABLED" : "DISABLED")));
                    return 1;
                }))
            .executes(ctx -> {
                // Reports the effective value next to the saved flag and the runtime override, so
                // one can see when an override is hiding the saved setting.
                Boolean runtime = PseClientConfig.getRuntimeMoonDeScalingOverride();
                String runtimeStr = (runtime == null) ? "none" : (runtime ? "on" : "off");
                boolean effective = PseClientConfig.isMoonDeScalingEnabled();
                boolean saved = PseClientConfig.get().enableMoonDeScaling;
                ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Moon de-scaling: effective=" + (effective ? "on" : "off")
                    + ", saved=" + (saved ? "on" : "off")
                    + ", runtimeOverride=" + runtimeStr));
                return 1;
            }));

        astrocraft.then(ClientCommandManager.literal("diameterScale")
                .then(ClientCommandManager.argument("scale", DoubleArgumentType.doubleArg(0.1, 200.0))
                        .executes(ctx -> {
                            double scale = DoubleArgumentType.getDouble(ctx, "scale");
                            if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded."));
                                return 0;
                            }
                            // scale is limited to 0.1..200. If the target field is an int,
                            // trySetConfigField writes n.intValue(), so 2.7 is stored as 2.
                            boolean ok = trySetConfigField("diameterScale", scale);
                            if (!ok) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Failed to set Astrocraft diameterScale (field not found or inaccessible)."));
                                return 0;
                            }
                            ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Set Astrocraft diameterScale=" + scale));
                            return 1;
                        }))
            .executes(ctx -> {
                if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
                    ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded."));
                    return 0;
                }

                Object config = getAstrocraftConfig();
                if (config == null) {
                    ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Could not read Astrocraft config."));
                    return 0;
                }

                try {
                    Field f = config.getClass().getDeclaredField("diameterScale");
                    f.setAccessible(true);
                    // A configured value of zero or less is replaced by 1 for the baseline lookup
                    // and the division, so the ratio never divides by zero.
                    int configured = ((Number) f.get(config)).intValue();
                    int safeConfigured = configured > 0 ? configured : 1;
                    int raw = AstrocraftConfigCompat.getRawDiameterScaleOr(safeConfigured);
                    // Example: raw 36 with configured 18 gives raw/config = 2.0.
                    double ratio = (double) raw / (double) safeConfigured;

                    ctx.getSource().sendFeedback(class_2561.method_43470(
                        "[Plagued Sun Eclipse] Astrocraft diameterScale: configured(current)=" + configured
                            + ", rawFile(baseline)=" + raw
                            + ", raw/config=" + ratio
                            + ", saSizeSync=" + (AstrocraftDiameterScaleSync.isEnabled() ? "on" : "off")
                            + (AstrocraftDiameterScaleSync.isEnabled() ? " (uses rawFile as baseline)" : "")
                    ));
                    return 1;
                } catch (Throwable ignored) {
                    ctx.getSource().sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Could not read Astrocraft diameterScale."));
                    return 0;
                }
            }));

        root.then(astrocraft);

        dispatcher.register(root);
    }

    /**
     * Starts a background preset build over scales derived from the baseline and the sun-size
     * multipliers in the Solar Apocalypse config. It needs both a client and field_1724, and the
     * baseline falls back to 18 when reading the config file throws.
     */
    private static int buildPresetsFromSaCurve(FabricClientCommandSource source, AstrocraftEclipseFinder.Kind kind, double minStrength, int countPerScale) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            source.sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Client player not available."));
            return 0;
        }
        if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
            source.sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded."));
            return 0;
        }

        // Baseline from Astrocraft config file if valid, else fall back to default 18.
        int baseline = 18;
        try {
            baseline = AstrocraftConfigCompat.readRawDiameterScaleFromConfigFileOr(18);
        } catch (Throwable ignored) {
        }

        // Compute scales from SolarApocalypse config if possible.
        java.util.List<Integer> scales = computeScalesFromSolarApocalypseConfig(baseline);
        if (scales.isEmpty()) {
            scales = java.util.List.of(baseline);
        }

        return buildPresetsForScales(source, client, kind, scales, minStrength, countPerScale);
    }

    /**
     * Normalises the bounds and step before building the list. For example minScale 50, maxScale
     * 10 and step 15 give lo 10 and hi 50, so the scales are 10, 25 and 40.
     */
    private static int buildPresetsFromRange(FabricClientCommandSource source, AstrocraftEclipseFinder.Kind kind, int minScale, int maxScale, int step, double minStrength, int countPerScale) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            source.sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Client player not available."));
            return 0;
        }
        if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
            source.sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded."));
            return 0;
        }

        int lo = Math.max(1, Math.min(minScale, maxScale));
        int hi = Math.max(1, Math.max(minScale, maxScale));
        int st = Math.max(1, step);

        java.util.List<Integer> scales = new java.util.ArrayList<>();
        for (int s = lo; s <= hi; s += st) {
            scales.add(s);
            // At most 256 scales are queued, for example 1..100000 with step 1 stops at 256.
            if (scales.size() >= 256) break;
        }

        return buildPresetsForScales(source, client, kind, scales, minStrength, countPerScale);
    }

    /**
     * An empty or null list returns 0 with feedback. Otherwise the lock, collector and
     * preset-build tasks are all cancelled before the new build starts, so only one external
     * search mode runs at a time.
     */
    private static int buildPresetsForScales(
            FabricClientCommandSource source,
            class_310 client,
            AstrocraftEclipseFinder.Kind kind,
            java.util.List<Integer> scales,
            double minStrength,
            int countPerScale
    ) {
        if (scales == null || scales.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] No diameterScale values provided."));
            return 0;
        }

        // Ensure only one external-search mode is active at a time.
        AstrocraftEclipseLockTask.cancel(client, "buildPresets");
        AstrocraftEclipseLockTask.cancelCollector(client, "buildPresets");
        AstrocraftEclipseLockTask.cancelPresetBuild(client, "buildPresets");

        AstrocraftEclipseLockTask.startPresetBuild(client, kind, minStrength, scales, countPerScale);
        source.sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Preset build started (background): kind=" + kind
                + ", scales=" + scales.size() + ", countPerScale=" + countPerScale
                + ". Use /pseclipseclient astrocraft cancel to stop."));
        return 1;
    }

    /**
     * Collects the phase-one, phase-two and per-heat-layer sun-size multipliers from
     * solar_apocalypse.json in the config directory, always including 1.0. It sorts them and
     * converts each to round(baseline × m), clamped to 1..100000. A missing or unreadable file
     * leaves only 1.0, so the result always holds at least the baseline.
     */
    private static java.util.List<Integer> computeScalesFromSolarApocalypseConfig(int baselineDiameterScale) {
        // Derive scales from SolarApocalypse sun size multipliers relative to the baseline.
        int baseline = Math.max(1, Math.min(100000, baselineDiameterScale));
        // The set drops multipliers that are exactly equal; sorting later makes values that round
        // to the same scale sit next to each other.
        java.util.Set<Double> multipliers = new java.util.LinkedHashSet<>();
        multipliers.add(1.0D);

        try {
            java.nio.file.Path configPath = FabricLoader.getInstance().getConfigDir().resolve("solar_apocalypse.json");
            if (java.nio.file.Files.isRegularFile(configPath)) {
                try (java.io.BufferedReader reader = java.nio.file.Files.newBufferedReader(configPath, java.nio.charset.StandardCharsets.UTF_8)) {
                    com.google.gson.JsonElement root = com.google.gson.JsonParser.parseReader(reader);
                    if (root != null && root.isJsonObject()) {
                        com.google.gson.JsonObject obj = root.getAsJsonObject();
                        addMultiplierIfValid(multipliers, obj.get("phaseOneSunSizeMultiplier"));
                        addMultiplierIfValid(multipliers, obj.get("phaseTwoSunSizeMultiplier"));

                        com.google.gson.JsonElement heatLayersEl = obj.get("heatLayers");
                        if (heatLayersEl instanceof com.google.gson.JsonArray arr) {
                            for (com.google.gson.JsonElement e : arr) {
                                if (e == null || !e.isJsonObject()) continue;
                                com.google.gson.JsonObject h = e.getAsJsonObject();
                                addMultiplierIfValid(multipliers, h.get("sunSizeMultiplier"));
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        java.util.List<Double> multList = new java.util.ArrayList<>(multipliers);
        multList.sort(java.util.Comparator.naturalOrder());

        java.util.List<Integer> out = new java.util.ArrayList<>();
        int last = -1;
        for (double m : multList) {
            if (!Double.isFinite(m) || m <= 0.0D) continue;
            // Example with baseline 18 and multipliers 1.0, 1.5, 1.52 and 2.0: the scales are 18,
            // 27, then 27 again (round of 27.36), which is skipped as equal to the last one, then
            // 36.
            int s = (int) Math.round(baseline * m);
            if (s < 1) s = 1;
            if (s > 100000) s = 100000;
            if (s != last) {
                out.add(s);
                last = s;
            }
            // At most 64 distinct scales are returned.
            if (out.size() >= 64) break;
        }

        return out;
    }

    /**
     * Only JSON numbers that are finite and positive are accepted. A string such as "1.5", null,
     * zero or a negative value is ignored without error.
     */
    private static void addMultiplierIfValid(java.util.Set<Double> set, com.google.gson.JsonElement e) {
        try {
            if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return;
            double d = e.getAsDouble();
            if (Double.isFinite(d) && d > 0.0D) set.add(d);
        } catch (Throwable ignored) {
        }
    }

        /**
         * Writes the flag to the common config, saves it, and echoes the new state, always
         * returning 1.
         */
        private static int setDebugText(FabricClientCommandSource source, boolean enabled) {
        PseCommonConfig.get().enableDebugText = enabled;
        PseCommonConfig.save();
        source.sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] Debug text: " + (enabled ? "ENABLED" : "DISABLED")));
        return 1;
        }

        /**
         * Always returns 1 and sends no feedback of its own; whatever the lock task reports is the
         * only output.
         */
        private static int lockFromCommand(FabricClientCommandSource source, AstrocraftEclipseFinder.Kind kind, double minStrength) {
        AstrocraftEclipseLockTask.start(class_310.method_1551(), kind, minStrength);
        return 1;
        }

        /**
         * The count is limited to 1..64 by the command. The feedback shows the raw minStrength, so
         * a totality request prints -1.0.
         */
        private static int findManyFromCommand(FabricClientCommandSource source, AstrocraftEclipseFinder.Kind kind, double minStrength, int count) {
        class_310 client = class_310.method_1551();
        AstrocraftEclipseLockTask.startCollectorMany(client, kind, minStrength, count);
        source.sendFeedback(class_2561.method_43470("[Plagued Sun Eclipse] findMany started (background): kind=" + kind
            + ", requested=" + count + ", minStrength=" + minStrength));
        return 1;
        }

        /**
         * Sends the client flags, any runtime overrides, the time-lock state, the current and raw
         * diameterScale, and the last eclipse telemetry to the given player. It then starts a
         * daemon thread that evaluates solar and lunar strength and the moon phase at one planet
         * time and posts those lines later.
         */
        public static void printStatusToChat(class_1657 player) {
        PseClientConfig.Data cfg = PseClientConfig.get();
        player.method_7353(class_2561.method_43470(
                    "[Plagued Sun Eclipse] Client config: sunScaling=" + (cfg.enableSolarApocalypseSunScaling ? "on" : "off")
                            + ", moonDeScaling=" + (PseClientConfig.isMoonDeScalingEnabled() ? "on" : "off")
                            + ", ritualShader=" + (cfg.enableRitualPostEffect ? "on" : "off")
                            + ", ritualBubble=" + (cfg.enableRitualWorldBubble ? "on" : "off")
            ), false);

        // Totality prereqs may apply runtime overrides. Show them so debugging isn't confusing.
        try {
            Boolean moonOverride = PseClientConfig.getRuntimeMoonDeScalingOverride();
            int ritualScaleOverride = AstrocraftDiameterScaleSync.getRitualDiameterScaleOverrideOrMinusOne();
            player.method_7353(class_2561.method_43470(
                "[Plagued Sun Eclipse] Runtime overrides: moonDeScalingOverride=" + (moonOverride == null ? "(none)" : (moonOverride ? "on" : "off"))
                    + ", ritualDiameterScaleOverride=" + (ritualScaleOverride > 0 ? ritualScaleOverride : "(none)")
            ), false);
        } catch (Throwable ignored) {
        }
        if (AstrocraftTimeOverrideState.isEnabled()) {
            player.method_7353(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft time lock: ENABLED (planetTime=" + AstrocraftTimeOverrideState.getPlanetTime() + ", reason=" + AstrocraftTimeOverrideState.getReason() + ")"), false);
        } else {
            player.method_7353(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft time lock: DISABLED"), false);
        }

        try {
            Object config = getAstrocraftConfig();
            if (config != null) {
                Field f = config.getClass().getDeclaredField("diameterScale");
                f.setAccessible(true);
                Object v = f.get(config);
                // A value that is not a Number is shown as -1, and that -1 is also the fallback
                // passed to getRawDiameterScaleOr.
                int current = (v instanceof Number n) ? n.intValue() : -1;
                int raw = AstrocraftConfigCompat.getRawDiameterScaleOr(current);
                float saMult = SolarApocalypseCompat.getSunSizeMultiplier(class_310.method_1551());
                player.method_7353(class_2561.method_43470(
                        "[Plagued Sun Eclipse] Astrocraft diameterScale: current=" + current
                                + ", rawFile(baseline)=" + raw
                    + ", saMult=" + saMult
                                + ", sync=" + (AstrocraftDiameterScaleSync.isEnabled() ? "on" : "off")
                ), false);
            }
        } catch (Throwable ignored) {
        }

        AstrocraftEclipseTelemetry.Snapshot snapshot = AstrocraftEclipseTelemetry.snapshot();
        // The "no data yet" line appears only when neither texture id has been recorded; otherwise
        // each body with an id gets its own line.
        if (snapshot.sunTextureId == null && snapshot.moonTextureId == null) {
                    player.method_7353(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft eclipse telemetry: (no data yet; look at the sun/moon once)"), false);
        }

        if (snapshot.sunTextureId != null) {
                    player.method_7353(class_2561.method_43470("[Plagued Sun Eclipse] Sun: occulted=" + snapshot.sunOcculted
                        + ", inShadow=" + snapshot.sunInShadow
                            + " (age=" + snapshot.sunAgeMillis() + "ms, tex=" + snapshot.sunTextureId + ")"
                    ), false);
        }
        if (snapshot.moonTextureId != null) {
            player.method_7353(class_2561.method_43470("[Plagued Sun Eclipse] Moon: occulted=" + snapshot.moonOcculted
                    + ", inShadow=" + snapshot.moonInShadow
                    + " (age=" + snapshot.moonAgeMillis() + "ms, tex=" + snapshot.moonTextureId + ")"
                ), false);
        }

        // Direct evaluation of both solar+lunar at a canonical planet time.
        // Canonical: override time if present, else current.
        try {
            class_310 client = class_310.method_1551();
            if (client == null) return;

            // The evaluation time is the override's planet time when the override is enabled and
            // finite, else the current planet time read by reflection. When neither is finite the
            // status ends silently without the direct-eval lines.
            final double tEval;
            double tTmp = Double.NaN;
            try {
                if (AstrocraftTimeOverrideState.isEnabled()) tTmp = AstrocraftTimeOverrideState.getPlanetTime();
            } catch (Throwable ignored) {
                tTmp = Double.NaN;
            }
            if (!Double.isFinite(tTmp)) {
                Double tNow = null;
                try {
                    tNow = tryGetPlanetTime();
                } catch (Throwable ignored) {
                    tNow = null;
                }
                if (tNow != null && Double.isFinite(tNow)) tTmp = tNow;
            }
            tEval = tTmp;
            if (!Double.isFinite(tEval)) return;

            // The evaluations run on a separate daemon thread, and the results are posted back
            // through client.execute. A strength that failed stays NaN and prints as "?", and the
            // phase line appears only when the phase read succeeded.
            Thread th = new Thread(() -> {
                double sSolar = Double.NaN;
                double sLunar = Double.NaN;
                AstrocraftEclipseFinder.MoonPhaseResult phase = null;

                try {
                    sSolar = AstrocraftEclipseFinder.evaluateStrength(AstrocraftEclipseFinder.Kind.SOLAR, tEval);
                } catch (Throwable ignored) {
                }
                try {
                    sLunar = AstrocraftEclipseFinder.evaluateStrength(AstrocraftEclipseFinder.Kind.LUNAR, tEval);
                } catch (Throwable ignored) {
                }

                try {
                    phase = AstrocraftEclipseFinder.getMoonPhaseAtPlanetTime(tEval);
                } catch (Throwable ignored) {
                    phase = null;
                }

                final double fs = sSolar;
                final double fl = sLunar;
                final AstrocraftEclipseFinder.MoonPhaseResult fphase = phase;
                try {
                    client.execute(() -> {
                        try {
                            if (client.field_1724 == null) return;
                            client.field_1724.method_7353(class_2561.method_43470(
                                    "[Plagued Sun Eclipse] Direct eval @ planetTime=" + fmt9(tEval)
                                            + ": solarStrength=" + fmt6(fs)
                                            + ", lunarStrength=" + fmt6(fl)
                            ), false);

                            if (fphase != null && fphase.ok()) {
                                Integer center = fphase.solarNewMoonCenterDegrees();
                                client.field_1724.method_7353(class_2561.method_43470(
                                        "[Plagued Sun Eclipse] Moon phase @ planetTime=" + fmt9(tEval)
                                                + ": raw=" + fmt6(fphase.rawPhaseDegrees()) + " deg"
                                                + ", sep=" + fmt6(fphase.separationDegrees()) + " deg"
                                                + " (solarNewMoonCenter=" + (center == null ? "unknown" : String.valueOf(center)) + ")"
                                ), false);
                            }
                        } catch (Throwable ignored) {
                        }
                    });
                } catch (Throwable ignored) {
                }
            }, "pse-status-eval");
            th.setDaemon(true);
            th.start();
        } catch (Throwable ignored) {
        }
        }

    /**
     * Invokes the static getPlanetTime by reflection and accepts any numeric result, widening it
     * to Double. It returns null for a non-numeric result or any failure, such as the class being
     * absent.
     */
    private static Double tryGetPlanetTime() {
        try {
            Class<?> planetManager = Class.forName("mod.lwhrvw.astrocraft.planets.PlanetManager");
            Object value = planetManager.getMethod("getPlanetTime").invoke(null);
            if (value instanceof Double d) return d;
            if (value instanceof Number n) return n.doubleValue();
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads the planetTimeOptions object from the config and writes one named field on it by
     * reflection. It returns false when the config or options object is null or anything throws.
     */
    private static boolean trySetPlanetTimeOption(String fieldName, Object newValue) {
        try {
            Object config = getAstrocraftConfig();
            if (config == null) return false;

            Field planetTimeOptionsField = config.getClass().getDeclaredField("planetTimeOptions");
            planetTimeOptionsField.setAccessible(true);
            Object options = planetTimeOptionsField.get(config);
            if (options == null) return false;

            Field f = options.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);

            // Examples: liveMode with a Boolean uses setBoolean, and yearLength with a Double uses
            // setDouble. Any other pair goes through the generic set, which throws on a type
            // mismatch and so returns false.
            if (f.getType() == boolean.class && newValue instanceof Boolean b) {
                f.setBoolean(options, b);
                return true;
            }
            if (f.getType() == double.class && newValue instanceof Number n) {
                f.setDouble(options, n.doubleValue());
                return true;
            }
            f.set(options, newValue);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Writes one named field on the config object by reflection. An int field receives
     * n.intValue(), a double field receives n.doubleValue(), anything else goes through the
     * generic set, and every failure returns false.
     */
    private static boolean trySetConfigField(String fieldName, Object newValue) {
        try {
            Object config = getAstrocraftConfig();
            if (config == null) return false;

            Field f = config.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            if (f.getType() == int.class && newValue instanceof Number n) {
                f.setInt(config, n.intValue());
                return true;
            }
            if (f.getType() == double.class && newValue instanceof Number n) {
                f.setDouble(config, n.doubleValue());
                return true;
            }
            f.set(config, newValue);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the static CONFIG field by reflection, passing a null receiver. It returns null when
     * the class or field is absent or cannot be accessed.
     */
    private static Object getAstrocraftConfig() {
        try {
            Class<?> astrocraft = Class.forName("mod.lwhrvw.astrocraft.Astrocraft");
            Field configField = astrocraft.getDeclaredField("CONFIG");
            configField.setAccessible(true);
            return configField.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
