/*
 * Drives a game process through the client-side `/pseclipseclient astrocraft` commands and checks
 * the chat lines it prints. It reuses `AstrocraftLockTest.start` to boot with debug text on and
 * one tick run. It reuses `AstrocraftLockTest.tickUntil` to advance in 25-tick steps until a
 * search result appears. Each test gets its own temporary directory, so `client.json` or world
 * state written by one test never reaches another. Assertions match substrings of the reply, so a
 * short expected value such as `planetTime=2` also accepts any longer number starting with those
 * digits.
 */
package com.ixvitor.plaguedsuneclipse;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.GameProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 16: client-only {@code /pseclipseclient astrocraft solar|lunar lock}, {@code unlock}, {@code cancel}; job 17:
 * {@code astrocraft time|moonPhase|setTime|yearLength|liveMode|updateTime|diameterScale|saSizeSync|moonDeScaling},
 * and "Astrocraft not loaded." without Astrocraft.
 */
class AstrocraftClientCommandsTest {
    /**
     * Prefix of every mod chat reply in the process output; joining it to the expected text keeps
     * a same-worded line from another source from matching.
     */
    private static final String P = "[chat] [Plagued Sun Eclipse] ";
    /**
     * Ends in a space so that A + "time" becomes `/pseclipseclient astrocraft time`.
     */
    private static final String A = "/pseclipseclient astrocraft ";

    /**
     * JUnit makes a new empty directory for each test, and the game runs on it, so world and
     * config always start from defaults.
     */
    @TempDir
    Path dir;

    @Test
    void clientLockUnlockAndCancel() throws Exception {
        try (GameProcess game = AstrocraftLockTest.start(dir)) {
            assertTrue(game.send(A + "solar lock 0.5").contains(P + "Searching for a real Astrocraft SOLAR eclipse (minStrength=0.5)..."));
            // The search runs over ticks, so its result only shows after ticking; `tickUntil`
            // fails after 40 rounds of 25 ticks (1000 ticks) without it.
            AstrocraftLockTest.tickUntil(game, P + "Locked Astrocraft SOLAR eclipse: strength=0.58");
            // Once locked, the client's clock reads the locked eclipse's planet time rather than
            // the world's running time.
            assertTrue(game.send(A + "time").contains(P + "Astrocraft planetTime=16.0"));
            assertTrue(game.send(A + "unlock").contains(P + "Released Astrocraft time lock."));
            // A server command whose reply includes the client's lock state, so this checks that
            // the client-side unlock reached the status report.
            assertTrue(game.send("/pseclipse status").contains(P + "Astrocraft time lock: DISABLED"));
            // A search that ends without a strong enough eclipse releases the time override it started.
            game.send(A + "solar lock 1");
            // A minStrength of 1 is above the best strength the search finds (0.587), so the
            // search reports failure instead of locking.
            AstrocraftLockTest.tickUntil(game, P + "Failed to lock Astrocraft SOLAR eclipse: bestStrength=0.587");
            assertTrue(game.send("/pseclipse status").contains(P + "Astrocraft time lock: DISABLED"));
            // Started without ticking, so the search is still running when `cancel` arrives and
            // the reply names the command as the reason.
            game.send(A + "lunar lock total");
            assertTrue(game.send(A + "cancel").contains(P + "Eclipse lock cancelled: command"));
        }
    }

    @Test
    void timeAndConfigCommands() throws Exception {
        try (GameProcess game = AstrocraftLockTest.start(dir)) {
            // The fresh world's clock with no override, read after the single tick that `start`
            // runs.
            assertTrue(game.send(A + "time").contains(P + "Astrocraft planetTime=16.500005208333334"));
            assertTrue(game.send(A + "setTime 20").contains(P + "Set Astrocraft time override: planetTime=20.0"));
            // `setTime` installs an override; one tick renders the sky at planet time 20, where
            // the sun is fully covered.
            assertTrue(game.send("tick 1").contains("sun occulted 1.00"));
            String phase = game.send(A + "moonPhase");
            // The reply is passed as the failure message so a mismatch shows the whole moon phase
            // output.
            assertTrue(phase.contains(P + "planetTime=20.0, timeOverride=on") && phase.contains("Moon getPhase(): raw=0.0 deg"), phase);
            // Drops the `setTime` override so the clock runs again for the `yearLength` and
            // `updateTime` checks below.
            game.send(A + "unlock");
            assertTrue(game.send(A + "yearLength 0.5").contains(P + "Set Astrocraft planetTimeOptions.yearLength=0.5"));
            assertTrue(game.send(A + "updateTime 1").contains(P + "Set Astrocraft updateTime=1"));
            game.send("tick 239");
            // After the extra 239 ticks the clock has moved on from its first value of 16.500005
            // to one starting 16.52.
            assertTrue(game.send(A + "time").contains(P + "Astrocraft planetTime=16.52"));
            game.send(A + "liveMode true");
            game.send("tick 1");
            // With live mode on, a single tick moves the clock to a value whose text starts with
            // 2.
            assertTrue(game.send(A + "time").contains(P + "Astrocraft planetTime=2"));
            assertTrue(game.send(A + "diameterScale 20").contains(P + "Set Astrocraft diameterScale=20.0"));
            assertTrue(game.send("tick 1").contains("astrocraft sky: diameterScale 20, sun disk 12.00 deg"));
            // The bare query shows the value set at the previous step as current, while the
            // `astrocraft.json` baseline stays at 14.
            assertTrue(game.send(A + "diameterScale").contains("configured(current)=20, rawFile(baseline)=14"));
            assertTrue(game.send(A + "saSizeSync false").contains(P + "Solar Apocalypse -> Astrocraft diameterScale sync: DISABLED"));
            assertTrue(game.send(A + "moonDeScaling false").contains(P + "Moon de-scaling: DISABLED"));
            assertTrue(game.send(A + "moonDeScaling").contains("effective=off, saved=off, runtimeOverride=none"));
            // Both `false` switches must have been saved to `client.json` in this run's directory.
            String client = Files.readString(dir.resolve("config/plaguedsuneclipse/client.json"));
            assertTrue(client.contains("\"enableSolarApocalypseSunScaling\": false") && client.contains("\"enableMoonDeScaling\": false"), client);
        }
    }

    @Test
    void withoutAstrocraft() throws Exception {
        // The `--without astrocraft` option boots the game with that mod absent.
        try (GameProcess game = AstrocraftLockTest.start(dir, "--without", "astrocraft")) {
            // Every listed subcommand, including the lock, must refuse with the same message
            // instead of failing.
            for (String line : new String[] {"time", "moonPhase", "setTime 20", "yearLength 1", "liveMode true", "updateTime 5",
                    "diameterScale", "solar lock"}) {
                // The subcommand text is the failure message, naming which one did not refuse.
                assertTrue(game.send(A + line).contains(P + "Astrocraft not loaded."), line);
            }
        }
    }
}
