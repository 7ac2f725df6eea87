/*
 * Runs the game as a separate process in a fresh directory for each test, with some mods left out
 * through --without, and sends it console lines. Each test then checks the text that a line
 * returns, or the whole process output. Config files are written under the directory's config
 * folder before the game starts. play() wraps the start, send and stop sequence and returns the
 * replies in order, so reply i answers line i. Tests that must look at replies between sends hold
 * the process themselves. Every run must end with exit code 0, checked in a finally block so the
 * process is stopped even after a failed assertion.
 */
package com.ixvitor.plaguedsuneclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.GameProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 35-40: the gates on Solar Apocalypse (server; client with Astrocraft's sun and moon disks), Frozen
 * Apocalypse, Existence and Contagion, and the hurt sound guard with NeepMeat present.
 */
class GatesTest {
    /**
     * JUnit gives each test method its own empty directory, so a world or config from one test
     * never reaches another.
     */
    @TempDir
    Path dir;

    /** Starts the game without the given mods, types the lines, stops it; returns each line's reply. */
    private String[] play(String without, String... lines) throws Exception {
        GameProcess game = GameProcess.start(dir, "--without", without);
        // Same length as lines, so tests read r[i] as the reply to lines[i].
        String[] replies = new String[lines.length];
        try {
            for (int i = 0; i < lines.length; i++) {
                replies[i] = game.send(lines[i]);
            }
        } finally {
            // Runs even when a send throws; the full output is the failure message, so a crash
            // trace is shown when the exit code is not 0.
            assertEquals(0, game.stop(), game.output());
        }
        return replies;
    }

    private void write(String name, String text) throws Exception {
        // Creates parent folders first, so a name with a subfolder, such as
        // plaguedsuneclipse/common.json, can be written; every test that uses it writes before
        // starting the game.
        Files.createDirectories(dir.resolve("config").resolve(name).getParent());
        Files.writeString(dir.resolve("config").resolve(name), text);
    }

    private static int count(String text, String part) {
        // Splitting with limit -1 keeps trailing empty pieces, so n matches always give n+1
        // pieces: "a-b-" split on "-" gives three pieces, count 2, and an empty text gives one
        // piece, count 0. Pattern.quote makes regex characters in part match literally.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void solarStrengthScalesAndSolarLockSuppressesSolarApocalypse() throws Exception {
        // Three of the gated mods are left out, so their world effects do not mix into these
        // replies.
        GameProcess game = GameProcess.start(dir, "--without", "frozen_apocalypse,existence,contagion");
        try {
            // A partial eclipse the client locked on its own (strength about 0.59, reported to the server) scales.
            String search = game.send("tick 5") + game.send("/pseclipseclient astrocraft solar lock 0.5");
            // Ticks 20 at a time, at most 15 more times (300 ticks), until a reply shows an
            // occultation whose first decimal is 1 to 9; 0.0x does not count.
            for (int i = 0; i < 15 && !Pattern.compile("sun occulted 0\\.[1-9]").matcher(search).find(); i++) {
                search += game.send("tick 20");
            }
            game.send("tick 60"); // the search's sunscreen wears off
            // 24000 ticks is one full day, so this is the start of the next day; the player is
            // then moved to height 170.
            String partial = game.send("time 24000") + game.send("tp 0.5 170 0.5") + game.send("tick 40");
            String status = game.send("status");
            assertTrue(partial.contains("the sun strikes Player now and then and sets them on fire"), partial);
            // Demands a partial count: the alternatives accept 1 to 99 and 100 to 179, so neither
            // 0 nor the full 180 matches. The whole output is searched, not just the replies.
            assertTrue(Pattern.compile("ran in ([1-9]\\d?|1[0-7]\\d) of 180").matcher(game.output()).find(), game.output());
            // The negative lookahead rejects exactly 1.00, so a value such as 1.37 shows scaling
            // while an unscaled multiplier fails.
            assertTrue(Pattern.compile("lightning multiplier 1\\.(?!00)\\d\\d").matcher(partial).find(), partial);
            Matcher fire = Pattern.compile("Fire ticks: (\\d+)").matcher(status);
            // Fire must be set but last 1 to 60 ticks.
            assertTrue(fire.find() && Integer.parseInt(fire.group(1)) > 0 && Integer.parseInt(fire.group(1)) <= 60, status);
            // Matches health from 10.1 to 19.9 with a non-zero decimal: the player is hurt but
            // stays at 10 or more.
            assertTrue(Pattern.compile("Health: 1\\d\\.[1-9]/20").matcher(status).find(), status);

            // Phase two: the sun forces lava under the player; with this eclipse the mod lets it not hold now and then.
            String lava = game.send("time 72000") + game.send("tick 1200");
            assertTrue(lava.contains("sun-forced lava under Player does not hold"), lava);

            // A total solar lock stops the apocalypse's checks, random ticks, heat layer and extra lightning.
            String locked = game.send("/pseclipse astrocraft solar lock total") + game.send("tick 40");
            assertTrue(locked.contains("the sun does not strike Player") && locked.contains("ran in 0 of 180 chunk calls")
                    && locked.contains("lightning multiplier 1.00"), locked);
            // The next 40 ticks, after the reply checked above, must show neither grass turning to
            // dirt nor the heat layer burning.
            String later = game.send("tick 40");
            assertFalse(later.contains("grass blocks turned to dirt") || later.contains("heat layer burns"), later);
        } finally {
            assertEquals(0, game.stop(), game.output());
        }
    }

    @Test
    void solarLockScalesClientVisualsAndAstrocraftDisks() throws Exception {
        // A size multiplier of 1.5 from day one with no transition time; the sky lines below check
        // the scaled values.
        write("solar_apocalypse.json", "{\"phaseOneDay\": 1.0, \"phaseOneSunSizeMultiplier\": 1.5, \"sunSizeTransitionTime\": 0.0}");
        // Eclipses are off in this config, yet the total lock below reports them on.
        write("astrocraft.json", "{\"diameterScale\": 14, \"enableEclipses\": false}");
        // Four mods are left out here, one more than in the test above.
        GameProcess game = GameProcess.start(dir, "--without", "neepmeat,frozen_apocalypse,existence,contagion");
        try {
            String day = game.send("tick 2") + game.send("time 24000") + game.send("tick 5");
            // Both sky lines are expected. Scale 21 is 14 × 1.5, and both disks grow by the same
            // factor: 8.40 × 1.5 = 12.60 and 8.82 × 1.5 = 13.23.
            assertTrue(day.contains("sky: diameterScale 14, sun disk 8.40 deg, moon disk 8.82 deg, eclipses off"), day);
            assertTrue(day.contains("sky: diameterScale 21, sun disk 12.60 deg, moon disk 13.23 deg, eclipses off"), day);
            assertTrue(day.contains("solar apocalypse: heat overlay 0.25, fog 0.30, clouds faded 1.00, sun size x1.50"), day);
            String locked = game.send("/pseclipse astrocraft solar lock total");
            // Up to 15 rounds of 20 ticks until the sun is fully occulted.
            for (int i = 0; i < 15 && !locked.contains("sun occulted 1.00"); i++) {
                locked += game.send("tick 20");
            }
            // At full occultation the heat overlay, fog and cloud fade fall to 0.00 from the 0.25,
            // 0.30 and 1.00 shown by day.
            assertTrue(locked.contains("heat overlay 0.00, fog 0.00, clouds faded 0.00"), locked);
            assertTrue(locked.contains("eclipses on, sun occulted 1.00"), locked);
            String unlocked = game.send("/pseclipse astrocraft unlock") + game.send("tick 5");
            // After the unlock the sun keeps scale 21 and 12.60 deg, while the moon disk is back
            // to 8.82, the scale-14 value, and eclipses are off again.
            assertTrue(unlocked.contains("sky: diameterScale 21, sun disk 12.60 deg, moon disk 8.82 deg, eclipses off"), unlocked);
        } finally {
            assertEquals(0, game.stop(), game.output());
        }
    }

    @Test
    void frozenApocalypseStaysAtLevelZeroUntilUnlockedThatDay() throws Exception {
        // r[0] sets time 48000 (two full days), r[1] is 20 ticks of the skipped state, r[2] is the
        // lock, and r[3] is 180 ticks after it.
        String[] r = play("solar_apocalypse,neepmeat,existence,contagion,entityculling", "time 48000", "tick 20",
                "/pseclipse astrocraft solar lock total", "tick 180");
        assertTrue(r[1].contains("FrozenApocalypse - world effects skipped (level stays 0)"), r[1]);
        assertTrue(r[3].contains("FrozenApocalypse - level 1 in effect (day 2)"), r[3]);
        assertTrue(r[3].contains("(level 1, open sky yes): allowed"), r[3]);
        // Checked after play has stopped the game, in the world data folder of this test's
        // directory.
        assertTrue(Files.exists(dir.resolve("world/data/plaguedsuneclipse_frozen_apocalypse_unlock.dat")));
    }

    @Test
    void existenceFeaturesFollowTheirConfig() throws Exception {
        // Ghost spawns off, a 0% diary chance, and a real-reveal check every 20 ticks.
        write("plaguedsuneclipse/existencealone.json",
                "{\"enableGhostSpawns\": false, \"diarySpawnChancePercent\": 0, \"realRevealCheckIntervalTicks\": 20}");
        String out = play("astrocraft,solar_apocalypse,neepmeat,frozen_apocalypse,contagion,entityculling", "tick 80")[0];
        assertEquals(0, count(out, "ghost spawned") + count(out, "diary placed"), out);
        // 80 ticks at a 20-tick interval: 80 / 20 = 4 reveals.
        assertEquals(4, count(out, "real reveal to Player"), out);
        assertEquals(1, count(out, "relic spawned near Player"), out);
        assertEquals(1, count(out, "recorder spawned near Player"), out);
    }

    /** The last flesh of a stack infects too (eatFood has used it up by the time it returns). */
    @Test
    void contagionInfectsOnTheLastFleshOfAStack() throws Exception {
        // Durations are in seconds (immunityDuration 60 shows as "60 s" in the next test), so 1 s
        // of infection plus 1 s of immunity is 40 ticks, which ends within the 100-tick wait.
        write("contagion.json", "{\"infectionDuration\": 1, \"immunityDuration\": 1}");
        // Index 0 holds the flesh and indexes 1 to 63 eat it 63 times. Index 64 waits 100 ticks,
        // index 65 eats once more and index 66 ticks once; the check reads r[66] and shows r[65]
        // too.
        String[] lines = new String[67];
        Arrays.fill(lines, "use");
        lines[0] = "hold contagion:contagious_flesh";
        lines[64] = "tick 100";
        lines[66] = "tick 1";
        String[] r = play("astrocraft,solar_apocalypse,neepmeat,frozen_apocalypse,existence,entityculling", lines);
        assertTrue(r[66].contains("Contagion - Player is infected"), r[65] + r[66]);
    }

    @Test
    void contagionInfectsWithChanceAndDurationNotWhenInfectedOrImmune() throws Exception {
        write("contagion.json", "{\"infectionDuration\": 1, \"immunityDuration\": 60}");
        // A 0% chance for rotten flesh, so eating it in r[1] must not infect.
        write("plaguedsuneclipse/common.json", "{\"contagionRottenFleshInfectionChance\": 0}");
        // r[4] eats contagious flesh and r[6] eats again while infected. r[9] eats once more
        // during immunity, and r[7] and r[11] are status replies.
        String[] r = play("astrocraft,solar_apocalypse,neepmeat,frozen_apocalypse,existence,entityculling",
                "hold minecraft:rotten_flesh", "use", "tick 1", "hold contagion:contagious_flesh", "use", "tick 5",
                "use", "status", "tick 20", "use", "tick 1", "status");
        assertFalse(r[2].contains("is infected"), r[2]);
        assertTrue(r[5].contains("Contagion - Player is infected"), r[5]);
        // 15 ticks left is the 20 ticks of infectionDuration 1 minus the 5 ticked in r[5]; the
        // second eat in r[6] neither restarted nor stacked it.
        assertTrue(r[7].contains("Effects: contagion:infection (amplifier 0, 15 ticks)"), r[7]);
        // Within those 20 ticks the infection ends and the 60 s immunity begins.
        assertTrue(r[8].contains("Player is no longer infected and is immune for 60 s"), r[8]);
        // Eating in r[9] during immunity shows no infection, either in the next tick or in the
        // status.
        assertFalse(r[10].contains("is infected") || r[11].contains("contagion:infection"), r[10] + r[11]);
    }

    @Test
    void reentrantHurtSoundFallsBackToGenericWithNeepMeat() throws Exception {
        // Four mods are left out. r[1] is 25 ticks of day; the echo must name the generic hurt
        // sound and play it, and no StackOverflowError may appear in that reply.
        String[] r = play("astrocraft,frozen_apocalypse,existence,contagion,entityculling", "time 24000", "tick 25");
        assertTrue(r[1].contains("NeepMeat - flesh echo of Player's hurt sound: minecraft:entity.generic.hurt"), r[1]);
        assertTrue(r[1].contains("[sound] play minecraft:entity.generic.hurt players"), r[1]);
        assertFalse(r[1].contains("StackOverflowError"), r[1]);
    }
}
