package com.ixvitor.plaguedsuneclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.GameProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 12-15: {@code /pseclipse astrocraft solar|lunar lock} (the client locks Astrocraft's time on an eclipse of at
 * least that strength; cooldown and range refusals), {@code /pseclipse astrocraft unlock}, the persisted lock sent on
 * join after a restart (and the unlock after an unlock), the client's reported strength in {@code /pseclipse status}.
 */
class AstrocraftLockTest {
    private static final String P = "[chat] [Plagued Sun Eclipse] ";

    @TempDir
    Path dir;

    /** Starts the game with debug text on and lets the join finish (its lock state sync goes out on the first tick). */
    static GameProcess start(Path dir, String... options) throws Exception {
        GameProcess game = GameProcess.start(dir, options);
        game.send("/pseclipse debugtext on");
        game.send("tick 1");
        return game;
    }

    /** Ticks until the game printed {@code text}; returns what it printed. */
    static String tickUntil(GameProcess game, String text) throws Exception {
        String out = "";
        for (int i = 0; i < 40 && !out.contains(text); i++) {
            out += game.send("tick 25");
        }
        assertTrue(out.contains(text), text + " in " + out);
        return out;
    }

    @Test
    void totalSolarLockAndRefusals() throws Exception {
        try (GameProcess game = start(dir)) {
            assertTrue(game.send("/pseclipse astrocraft solar lock total").contains(P + "Requested 1 client(s) lock: TOTAL Astrocraft SOLAR eclipse"));
            String again = game.send("/pseclipse astrocraft lunar lock 0.5");
            assertTrue(again.contains(P + "Please wait ") && again.contains("s before using /pseclipse ... lock again."), again);
            assertTrue(game.send("/pseclipse astrocraft solar lock 2").contains("[chat] Double must not be more than 1.0, found 2.0"));
            tickUntil(game, P + "Locked TOTAL Astrocraft SOLAR eclipse: strength=1.0, planetTime=20.0");
            assertTrue(game.send("/pseclipseclient astrocraft time").contains(P + "Astrocraft planetTime=20.0"));
        }
    }

    @Test
    void unlockReleasesTheClient() throws Exception {
        try (GameProcess game = start(dir)) {
            assertTrue(game.send("/pseclipse astrocraft solar lock 0.5").contains("lock: Astrocraft SOLAR eclipse (minStrength=0.5)"));
            tickUntil(game, P + "Locked Astrocraft SOLAR eclipse: strength=0.58");
            String reply = game.send("/pseclipse astrocraft unlock");
            assertTrue(reply.contains(P + "Requested 1 client(s) release Astrocraft time lock") && reply.contains(P + "Released Astrocraft time lock."), reply);
            assertTrue(game.send("/pseclipse astrocraft unlock").contains(P + "Please wait "));
            assertTrue(game.send("/pseclipse status").contains(P + "Astrocraft time lock: DISABLED"));
        }
    }

    @Test
    void persistedLockIsSentOnJoin() throws Exception {
        try (GameProcess game = start(dir)) {
            game.send("/pseclipse astrocraft lunar lock");
            tickUntil(game, P + "Locked Astrocraft LUNAR eclipse");
            assertEquals(0, game.stop());
        }
        assertTrue(Files.exists(dir.resolve("world/data/plaguedsuneclipse_astrocraft_lock.dat")));
        try (GameProcess game = GameProcess.start(dir)) {
            tickUntil(game, "Astrocraft LUNAR eclipse: strength=0.6");
            assertTrue(game.send("/pseclipse status").contains(P + "Astrocraft time lock: ENABLED (planetTime=17.95"));
            game.send("/pseclipse astrocraft unlock");
            assertEquals(0, game.stop());
        }
        try (GameProcess game = GameProcess.start(dir)) {
            String reply = game.send("/pseclipseclient astrocraft setTime 18") + game.send("tick 1");
            assertTrue(reply.contains(P + "Released Astrocraft time lock."), reply);
            assertTrue(game.send("/pseclipse status").contains(P + "Astrocraft time lock: DISABLED"));
        }
    }

    @Test
    void clientStrengthShowsInServerStatus() throws Exception {
        try (GameProcess game = start(dir)) {
            game.send("/pseclipseclient astrocraft setTime 18");
            game.send("tick 10");
            assertTrue(game.send("/pseclipse status").contains(P + "Server eclipse totality: solar=(none), lunar=1.0"));
        }
    }

    /**
     * Reports on client ticks 10, 20, …: with the sky's telemetry stale (a pause before the report), sun and moon are
     * both evaluated; where nothing can be evaluated (Astrocraft's clock broken, no lock) an old value expires in 5 s.
     */
    @Test
    void staleTelemetryIsEvaluatedAndAnOldReportExpires() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/astrocraft.json"), "{\"diameterScale\": 14, \"planetTimeOptions\": {\"seed\": NaN}}");
        try (GameProcess game = start(dir)) {
            game.send("/pseclipseclient astrocraft setTime 18");
            game.send("tick 8");
            Thread.sleep(1100);
            game.send("tick 3");
            assertTrue(game.send("/pseclipse status").contains(P + "Server eclipse totality: solar=(none), lunar=1.0"), game.output());
            game.send("/pseclipseclient astrocraft setTime 16");
            game.send("tick 10");
            assertTrue(game.send("/pseclipse status").contains(P + "Server eclipse totality: solar=0.587"), game.output());
            game.send("/pseclipseclient astrocraft unlock");
            game.send("tick 7");
            for (int i = 0; i < 5; i++) {
                Thread.sleep(1150);
                game.send("tick 10");
            }
            assertTrue(game.send("/pseclipse status").contains(P + "Server eclipse totality: solar=(none), lunar=(none)"), game.output());
        }
    }
}
