/*
 * Seeds config files before startup, runs a whole game session through `play`, then checks the
 * files left on disk. Old flat-named files must be moved into the `plaguedsuneclipse` folder,
 * out-of-range values clamped, missing fields filled, and broken JSON logged and left as it is.
 * `play` starts and stops the game every time, so loading runs at startup and any save is done
 * before the test reads the files. Tests that call `play` twice share one directory, so the second
 * run starts from what the first left.
 */
package com.ixvitor.plaguedsuneclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.GameProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 3-6: the config files {@code common.json}, {@code existencealone.json}, {@code client.json} under
 * {@code config/plaguedsuneclipse/} (legacy names moved in) and the {@code diameterScale} default in Astrocraft's
 * {@code astrocraft.json}.
 */
class ConfigFilesTest {
    /**
     * A new directory per test; both runs inside one test use the same one.
     */
    @TempDir
    Path dir;

    /** Starts the game on {@code dir}, types the lines, stops it and returns what the lines printed. */
    private String play(String... lines) throws Exception {
        GameProcess game = GameProcess.start(dir);
        // Startup output is kept so that load warnings printed before any command are in the
        // returned text.
        StringBuilder out = new StringBuilder(game.output());
        try {
            for (String line : lines) {
                out.append(game.send(line));
            }
        } finally {
            // Stopping in `finally` ends the process even when a send throws; a non-zero exit
            // fails the test with the full output.
            assertEquals(0, game.stop(), game.output());
        }
        return out.toString();
    }

    private Path config(String name) {
        return dir.resolve("config").resolve(name);
    }

    private void write(String name, String text) throws Exception {
        // Needed for names with a subfolder such as `plaguedsuneclipse/common.json`; it does
        // nothing when the folders exist.
        Files.createDirectories(config(name).getParent());
        Files.writeString(config(name), text);
    }

    @Test
    void commonJsonMovedAndBrokenFileGivesDefaults() throws Exception {
        // Legacy flat name; the setting in it must be in effect after the move.
        write("plaguedsuneclipse.common.json", "{\"enableWormLogging\": true}");
        assertTrue(play("/pseclipse wormlog").contains("[chat] [Plagued Sun Eclipse] Worm logging: ENABLED"));
        assertFalse(Files.exists(config("plaguedsuneclipse.common.json")));
        // The moved file is byte-for-byte what was written, not a reserialised copy.
        assertEquals("{\"enableWormLogging\": true}", Files.readString(config("plaguedsuneclipse/common.json")));

        // Truncated JSON: loading fails with a warning, and defaults apply, so worm logging reads
        // DISABLED.
        write("plaguedsuneclipse/common.json", "{\"enableWormLogging\": tr");
        String out = play("/pseclipse wormlog");
        assertTrue(out.contains("WARN PlaguedSunEclipse/Config - Failed to load common config from "), out);
        assertTrue(out.contains("[chat] [Plagued Sun Eclipse] Worm logging: DISABLED"), out);
    }

    @Test
    void existenceConfigMovedSanitisedAndRewritten() throws Exception {
        // Values out of range in the legacy existence file: 0 must come back as 1, 250 as 100 and
        // -5 as 0.
        write("plaguedsuneclipse.existence.json", "{\"ghostCheckIntervalTicks\": 0, \"ghostSpawnChancePercent\": 250,"
                + " \"enableDiarySpawns\": false, \"diarySpawnChancePercent\": -5}");
        // A second legacy file saying `enabled` false; the saved file still ends up with `enabled`
        // true.
        write("plaguedsuneclipse.existencealone.json", "{\"enabled\": false}");
        play();
        String json = Files.readString(config("plaguedsuneclipse/existencealone.json"));
        // `recorderCheckIntervalTicks` was in neither input, so 80 is the filled-in default.
        for (String field : new String[] {"\"enabled\": true", "\"ghostCheckIntervalTicks\": 1", "\"ghostSpawnChancePercent\": 100",
                "\"enableDiarySpawns\": false", "\"diarySpawnChancePercent\": 0", "\"recorderCheckIntervalTicks\": 80"}) {
            assertTrue(json.contains(field), field + " in " + json);
        }
        assertFalse(Files.exists(config("plaguedsuneclipse.existence.json")));

        // Broken JSON in the current file name; it must be reported and kept as written, not
        // replaced by defaults.
        write("plaguedsuneclipse/existencealone.json", "{\"enabled\": fal");
        assertTrue(play().contains("WARN PlaguedSunEclipse/ExistenceConfig - Failed to load Existence compat config from "));
        assertEquals("{\"enabled\": fal", Files.readString(config("plaguedsuneclipse/existencealone.json")));
    }

    @Test
    void clientJsonMovedWithSanitisedSeederFile() throws Exception {
        // The seeder file name carries the `plaguedsuneclipse.` prefix, which must be cut to
        // `seederstate.json` on save.
        write("plaguedsuneclipse.client.json", "{\"enableMoonDeScaling\": false,"
                + " \"backgroundSeederStateFile\": \"plaguedsuneclipse.seederstate.json\"}");
        // Status runs before `saSizeSync false`, so its line still shows sunScaling as on.
        String out = play("/pseclipse status", "/pseclipseclient astrocraft saSizeSync false");
        assertTrue(out.contains("Client config: sunScaling=on, moonDeScaling=off, ritualShader=on"), out);
        assertFalse(Files.exists(config("plaguedsuneclipse.client.json")));
        String json = Files.readString(config("plaguedsuneclipse/client.json"));
        // `ritualAstrocraftDiameterScale` was absent in the input, so 18 is a filled-in default.
        assertTrue(json.contains("\"backgroundSeederStateFile\": \"seederstate.json\"")
                && json.contains("\"ritualAstrocraftDiameterScale\": 18") && json.contains("\"enableMoonDeScaling\": false"), json);
    }

    @Test
    void astrocraftDiameterScaleWrittenWhenMissing() throws Exception {
        // An Astrocraft config without `diameterScale`; the game adds 14 and keeps the other keys.
        write("astrocraft.json", "{\"updateTime\": 7}");
        assertTrue(play("/pseclipse status").contains("Astrocraft diameterScale: current=14, rawFile(baseline)=14"));
        String json = Files.readString(config("astrocraft.json"));
        assertTrue(json.contains("\"diameterScale\": 14") && json.contains("\"updateTime\": 7"), json);
    }
}
