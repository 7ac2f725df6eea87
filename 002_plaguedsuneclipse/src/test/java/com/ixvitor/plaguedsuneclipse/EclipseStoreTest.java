package com.ixvitor.plaguedsuneclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.GameProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 18-21: {@code findMany}, {@code buildPresets} and {@code buildPresetsRange} recording eclipses in
 * {@code astrocraft.eclipses.json} and a later lock reusing one; {@code compareSearch} (with {@code options});
 * {@code probePrecision} and its refusal with no planet time; the diameter scale sync from Solar Apocalypse's phases.
 */
class EclipseStoreTest {
    /**
     * Prefix every mod chat reply carries.
     */
    private static final String P = "[chat] [Plagued Sun Eclipse] ";
    /**
     * Client command root with a trailing space, joined to each subcommand.
     */
    private static final String A = "/pseclipseclient astrocraft ";

    @TempDir
    Path dir;

    /**
     * Two ticks after enabling debug text let the join and the first client tick finish before any
     * command.
     */
    private GameProcess start() throws Exception {
        GameProcess game = GameProcess.start(dir);
        game.send("/pseclipse debugtext on");
        game.send("tick 2");
        return game;
    }

    /** Ticks (and lets the console drain render calls for worker threads) until {@code text} was printed. */
    private static String until(GameProcess game, String text) throws Exception {
        String out = "";
        for (int i = 0; i < 300 && !out.contains(text); i++) {
            // The sleep gives the worker threads time between tick batches; 300 rounds allow about
            // 6 s of sleep plus tick time before failing.
            Thread.sleep(20);
            out += game.send("tick 5");
        }
        assertTrue(out.contains(text), text + " in " + out);
        return out;
    }

    private String store() throws Exception {
        return Files.readString(dir.resolve("config/plaguedsuneclipse/astrocraft.eclipses.json"));
    }

    @Test
    void findManyAndPresetsAreStoredAndALaterLockReusesThem() throws Exception {
        try (GameProcess game = start()) {
            // With no strength given, findMany uses a minimum of 0.3, as the reply shows.
            assertTrue(game.send(A + "solar findMany 1").contains(P + "findMany started (background): kind=SOLAR, requested=1, minStrength=0.3"));
            until(game, P + "Done collecting Astrocraft SOLAR eclipse times.");
            // A profile key joins the diameter scale, moon de-scaling and size sync settings; the
            // eclipse found is stored under it at planet time 16.0.
            assertTrue(store().contains("diameterScale\\u003d14;moonDeScaling\\u003d1;sizeSync\\u003d1") && store().contains("\"planetTime\": 16.0"), store());
            String lock = game.send(A + "solar lock 0.3");
            // The stored 0.587 eclipse meets the 0.3 minimum, so the lock is answered from the
            // store in the same reply, with no ticking.
            assertTrue(lock.contains(P + "Reused cached Astrocraft SOLAR eclipse: strength=0.587") && lock.contains(", planetTime=16.0"), lock);
            assertTrue(game.send(A + "time").contains(P + "Astrocraft planetTime=16.0"));
            assertTrue(game.send(A + "lunar buildPresets 1").contains(P + "Preset build started (background): kind=LUNAR, scales=4, countPerScale=1."));
            // One eclipse per scale over four scales gives 4 × 1 = 4 recorded.
            until(game, P + "Preset build complete. Total recorded=4.");
            // These range arguments yield two scales, and 20 and 30 then appear in the store.
            assertTrue(game.send(A + "lunar buildPresetsRange 30 20 10 1 0.5").contains("kind=LUNAR, scales=2, countPerScale=1."));
            until(game, P + "Presets: diameterScale=30 -> recorded 1/1 LUNAR eclipse(s). RemainingProfiles=0");
            for (int scale : new int[] {21, 28, 35, 20, 30}) {
                // The `;` after the number keeps, for example, 20 from matching a key that starts
                // 200.
                assertTrue(store().contains("diameterScale\\u003d" + scale + ";"), scale + " in " + store());
            }
        }
    }

    /** A background findMany of totals only collects: a stored totality found after its warmup is not locked. */
    @Test
    void totalFindManyAfterARestartDoesNotLock() throws Exception {
        try (GameProcess game = start()) {
            game.send(A + "solar findMany 1 total");
            until(game, P + "Done collecting Astrocraft SOLAR eclipse times.");
        }
        // Same directory, so this run starts with the totality stored by the first run.
        try (GameProcess game = start()) {
            game.send(A + "solar findMany 1 total");
            String out = game.send("tick 100") + game.send(A + "time");
            // The clock still reads the fresh world's 16.50, so the stored totality was neither
            // reused nor locked.
            assertTrue(!out.contains("Reused cached") && out.contains(P + "Astrocraft planetTime=16.50"), out);
        }
    }

    /** An eclipse store that can't be read is left as it is, not saved over with what this run finds. */
    @Test
    void unreadableStoreIsNotOverwritten() throws Exception {
        Files.createDirectories(dir.resolve("config/plaguedsuneclipse"));
        // Truncated JSON that cannot be parsed.
        Files.writeString(dir.resolve("config/plaguedsuneclipse/astrocraft.eclipses.json"), "{\"profiles\": {");
        try (GameProcess game = start()) {
            game.send(A + "solar lock 0.5");
            until(game, P + "Locked Astrocraft SOLAR eclipse");
        }
        // After a successful lock, which would otherwise be recorded, the file still holds exactly
        // the broken text.
        assertEquals("{\"profiles\": {", store());
    }

    @Test
    void compareSearchPrintsTheOldAndNewResults() throws Exception {
        try (GameProcess game = start()) {
            // Default threshold 0.3, centred on the current planet time of 16.5.
            assertTrue(game.send(A + "solar compareSearch").contains(P + "compareSearch(SOLAR): threshold=0.300000, centerPlanetTime=16.5"));
            String out = until(game, P + "New(lockTask): ok strength=0.587");
            assertTrue(out.contains(P + "Old(hierarchical): ok strength=") && out.contains("evalCalls="), out);
            // `total` raises the threshold to 0.999999; `options true 20` turns on the new-moon
            // filter with a 20 degree separation limit.
            String reply = game.send(A + "solar compareSearch total options true 20 -1");
            assertTrue(reply.contains("threshold=0.999999") && reply.contains("newMoonFilterEnabled=true, newMoonMaxSepDeg=20.000000"), reply);
            out = until(game, P + "New(lockTask): ok strength=1.000000 @ 20.000");
            // The old search's totality is saved through the new result path.
            assertTrue(out.contains(P + "Old(hierarchical): ok strength=1.000000 @ 20.000")
                    && out.contains(P + "compareSearch(SOLAR) saved new totality from old: strength=1.000000 @ 20.000"), out);
        }
    }

    @Test
    void probePrecisionAroundATotality() throws Exception {
        try (GameProcess game = start()) {
            // Probes around planet time 20 with a 0.05 strength step: at dT 0.001 both sides stay
            // 1.0, and at 0.01 the strength falls to 0.907528, a drop of 0.092472 ≥ 0.05, so 0.01
            // is the smallest step reported.
            String out = game.send(A + "solar probePrecision 20 0.05");
            for (String line : new String[] {"Precision probe (SOLAR): baseStrength=1.000000 @ planetTime=20.000000000",
                    " dT=0.001000000  s(t+dT)=1.000000  s(t-dT)=1.000000", " dT=0.010000000  s(t+dT)=0.907528",
                    "Smallest sampled dT with |dS| >= 0.050000 was dT~0.010000000 years.", "Totality plateau half-width is <~0.010000000 years"}) {
                assertTrue(out.contains(P + line), line + " in " + out);
            }
        }
    }

    /** Astrocraft with a broken clock (seed NaN) has no planet time: probePrecision without a time refuses. */
    @Test
    void probePrecisionWithNoTimeKnownRefuses() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // A NaN seed leaves Astrocraft with no planet time.
        Files.writeString(dir.resolve("config/astrocraft.json"), "{\"diameterScale\": 14, \"planetTimeOptions\": {\"seed\": NaN}}");
        try (GameProcess game = start()) {
            assertTrue(game.send(A + "lunar probePrecision").contains(P + "No planetTime available. Provide one, or lock a total eclipse first (e.g. /pseclipseclient astrocraft lunar lock total)."));
        }
    }

    @Test
    void diameterScaleFollowsTheSunSizeMultiplier() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // Multipliers of 2 and 3 at days 1 and 3, with a transition time of 0, so the size
        // switches in steps.
        Files.writeString(dir.resolve("config/solar_apocalypse.json"), "{\"phaseOneDay\": 1.0, \"phaseOneSunSizeMultiplier\": 2.0,"
                + " \"phaseTwoDay\": 3.0, \"phaseTwoSunSizeMultiplier\": 3.0, \"sunSizeTransitionTime\": 0.0, \"heatLayers\": []}");
        try (GameProcess game = start()) {
            assertTrue(game.send(A + "diameterScale").contains(P + "Astrocraft diameterScale: configured(current)=14, rawFile(baseline)=14"));
            // 30000 ticks is day 1.25 at 24000 ticks a day, inside phase one, so the scale is 14 ×
            // 2 = 28.
            game.send("time 30000");
            assertTrue(game.send("tick 3").contains("[render] astrocraft sky: diameterScale 28, sun disk 16.80 deg"));
            // 80000 ticks is day 3.33, inside phase two, giving 14 × 3 = 42; the sun disk is 0.6
            // degree per unit (42 × 0.6 = 25.20).
            game.send("time 80000");
            assertTrue(game.send("tick 3").contains("[render] astrocraft sky: diameterScale 42, sun disk 25.20 deg, moon disk 8.82 deg"));
            // Only the current value follows the sync; the file baseline stays 14.
            assertTrue(game.send(A + "diameterScale").contains("configured(current)=42, rawFile(baseline)=14"));
            // With no valid value in astrocraft.json, the scale is not multiplied again at each file re-read.
            Files.writeString(dir.resolve("config/astrocraft.json"), "{\"diameterScale\": \"x\"}");
            // Waits over two seconds so the game rereads the now-invalid file; the scale must stay
            // 42 rather than be multiplied by 3 again.
            Thread.sleep(2100);
            game.send("tick 3");
            assertTrue(game.send(A + "diameterScale").contains("configured(current)=42"), game.output());
        }
    }
}
