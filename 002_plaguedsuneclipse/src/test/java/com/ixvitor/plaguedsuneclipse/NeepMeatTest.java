/*
 * Runs the effigy ritual end to end in a game that starts with no mods left out. Each test holds
 * and uses the effigy, advances ticks and reads replies, status lines and the whole log. Worm
 * phase names reach the log only after /pseclipse wormlog on, so the tests that check phases turn
 * it on first. timeOfDay reads the clock from a status reply for the time-skip check.
 */
package com.ixvitor.plaguedsuneclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.GameProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 31-33: the NeepMeat skyworm prelude of the Eclipse Effigy, the {@code /pseclipse wormlog} lines, and the ritual
 * worm's tracking range, client visual chain and Entity Culling exemption.
 */
class NeepMeatTest {
    @TempDir
    Path dir;

    /** Job 31, by night: swallowed, the orbit skips time to day, then the dome and an Eclipse Trophy. */
    @Test
    void preludeSwallowsOrbitsAndGivesTrophy() throws Exception {
        GameProcess game = GameProcess.start(dir);
        try {
            // A day is 24000 ticks, so 22500 falls late in the night.
            game.send("time 22500");
            game.send("hold plaguedsuneclipse:eclipse_effigy");
            game.send("use");
            String swallowed = game.send("tick 100") + game.send("status");
            // Three points of health lost from 20 while swallowed.
            assertTrue(swallowed.contains("Health: 17.0/20.0"), swallowed);
            assertTrue(swallowed.contains("minecraft:blindness") && swallowed.contains("minecraft:nausea")
                    && swallowed.contains("minecraft:darkness"), swallowed);
            // The effigy is no longer in the main hand after use.
            assertTrue(swallowed.contains("Main hand: empty"), swallowed);
            game.send("tick 200");
            long time = timeOfDay(game.send("status"));
            // 300 ticks have been sent (100 + 200), so without a skip the clock would read 22800;
            // it must be past that.
            assertTrue(time > 22500 + 300, "no time skip: " + time);
            String dome = game.send("tick 460") + game.send("status");
            assertTrue(dome.contains("[render] post effect plaguedsuneclipse:shaders/post/eclipse_ritual.json loaded"), dome);
            // By the dome phase no worm visuals are drawn, and the trophy is in the main hand.
            assertTrue(dome.contains("[render] no skyworm visuals drawn"), dome);
            assertTrue(dome.contains("Main hand: 1x plaguedsuneclipse:eclipse_trophy"), dome);
        } finally {
            assertEquals(0, game.stop(), game.output());
        }
    }

    /** Job 32: with worm logging on the worm's phases are logged; off stops them. */
    @Test
    void wormLogLinesFollowThePhases() throws Exception {
        GameProcess game = GameProcess.start(dir);
        try {
            assertTrue(game.send("/pseclipse wormlog on").contains("Worm logging: ENABLED"));
            game.send("hold plaguedsuneclipse:eclipse_effigy");
            game.send("use");
            game.send("tick 90");
            String on = game.send("/pseclipse wormlog off");
            String log = game.output();
            // The worm id may be any 36-character UUID and velocity and speed may be anything,
            // while position, owner distance and flags must match exactly.
            assertTrue(Pattern.compile("\\[PSEE] Worm [0-9a-f-]{36} phase=approach-player pos=\\(0\\.5, 143\\.84, 0\\.5\\) "
                    + "vel=\\(.*\\) speed=.* ownerPresent=true ownerDist=203\\.84 removed=false").matcher(log).find(), log);
            assertTrue(log.contains("swallowed player Player (removedEffigy=true)"), log);
            assertTrue(log.contains("phase=swallow-spin"), log);
            assertTrue(on.contains("Worm logging: DISABLED"), on);
            // Split with -1 gives one more piece than there are [PSEE] markers; equal counts after
            // 60 more ticks and a status show that nothing was logged once logging was off.
            int before = log.split("\\[PSEE]", -1).length;
            game.send("tick 60");
            game.send("status");
            assertEquals(before, game.output().split("\\[PSEE]", -1).length, game.output());
        } finally {
            assertEquals(0, game.stop(), game.output());
        }
    }

    /** Job 31: a worm whose player left its world before the swallow is done, so the ritual goes on to its dome. */
    @Test
    void ownerLeavingBeforeTheSwallowLetsTheRitualGoOn() throws Exception {
        GameProcess game = GameProcess.start(dir);
        try {
            game.send("/pseclipse wormlog on");
            game.send("hold plaguedsuneclipse:eclipse_effigy");
            game.send("use");
            game.send("tick 20");
            // The player changes dimension 20 ticks after use, before the swallow is done.
            game.send("dim the_nether");
            game.send("tick 300");
            // The dome phase appearing in the log shows the ritual went on without its player.
            assertTrue(game.output().contains("phase=dome-sunward"), game.output());
        } finally {
            assertEquals(0, game.stop(), game.output());
        }
    }

    /** Job 33: the ritual worm is seen 300 blocks away (range 512, not 128), posed by the mod, kept unculled. */
    @Test
    void ritualWormTrackedAt512AndNeverCulled() throws Exception {
        GameProcess game = GameProcess.start(dir);
        try {
            game.send("hold plaguedsuneclipse:eclipse_effigy");
            game.send("use");
            // Two ticks after use, the worm is reported with 50 segments posed by another mod.
            assertTrue(game.send("tick 2").contains("(50 segments, body posed by another mod)"), game.output());
            // 300 blocks along x: beyond 128 but inside 512, so the worm must still be drawn.
            game.send("tp 300 -60 0");
            game.send("tick 2");
            assertFalse(game.output().contains("no skyworm visuals drawn"), game.output());
            // 600 blocks is past 512, so the worm is no longer drawn.
            game.send("tp 600 -60 0");
            assertTrue(game.send("tick 2").contains("[render] no skyworm visuals drawn"), game.output());
            // The culling check times out on the worm's entity and keeps it visible.
            assertTrue(game.output().contains("EntityCulling - entity #3 kept visible (timeout)"), game.output());
        } finally {
            assertEquals(0, game.stop(), game.output());
        }
    }

    private static long timeOfDay(String status) {
        // Takes the first Time of day number; if there is none, the test fails here and shows the
        // reply.
        Matcher m = Pattern.compile("Time of day: (\\d+)").matcher(status);
        assertTrue(m.find(), status);
        return Long.parseLong(m.group(1));
    }
}
