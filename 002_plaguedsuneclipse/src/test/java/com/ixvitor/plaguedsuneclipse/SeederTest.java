/*
 * Checks the background seeder and the search HUD in a game run in a fresh directory, reading the
 * files it leaves under config/plaguedsuneclipse. Both tests open GameProcess in
 * try-with-resources, so it is closed when the test ends rather than stopped with an exit-code
 * check.
 */
package com.ixvitor.plaguedsuneclipse;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.GameProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 22-23: the background seeder ({@code backgroundSeederEnabled: true}) recording a totality for the ritual
 * profile, writing {@code seederstate.json} and showing {@code Seeder: …} on the HUD; the HUD line
 * {@code Search: best=…} while a search runs, only with debug text.
 */
class SeederTest {
    @TempDir
    Path dir;

    private String file(String name) throws Exception {
        // Reads a file the game wrote; if it is absent, the read throws and the test fails.
        return Files.readString(dir.resolve("config/plaguedsuneclipse/" + name));
    }

    @Test
    void idleSeederRecordsATotality() throws Exception {
        Files.createDirectories(dir.resolve("config/plaguedsuneclipse"));
        // Written before start: the seeder is on and counts as away after 1 s without input.
        Files.writeString(dir.resolve("config/plaguedsuneclipse/client.json"), "{\"backgroundSeederEnabled\": true, \"backgroundSeederAfkSeconds\": 1}");
        try (GameProcess game = GameProcess.start(dir)) {
            game.send("/pseclipse debugtext on");
            assertTrue(game.send("tick 5").contains("[hud] Seeder: idle (afkIn=1s/1s"));
            // Real time, not ticks: the 1.5 s sleep lets the 1-second away limit pass.
            Thread.sleep(1500);
            String out = "";
            // Up to 20 rounds of 200 ticks (4000 ticks) until the HUD reports the seeder paused.
            for (int i = 0; i < 20 && !out.contains("[hud] Seeder: paused (already found in this world)"); i++) {
                out += game.send("tick 200");
            }
            assertTrue(out.contains("[hud] Seeder: AFK scan (SOLAR) cur=") && out.contains("[hud] Seeder: paused (already found in this world)"), out);
            assertTrue(file("seederstate.json").contains("\"foundSolar\": 1"), file("seederstate.json"));
            String store = file("astrocraft.eclipses.json");
            assertTrue(store.contains("diameterScale\\u003d18;moonDeScaling\\u003d0;") && store.contains("\"strength01\": 1.0"), store);
        }
    }

    @Test
    void searchHudOnlyWithDebugText() throws Exception {
        try (GameProcess game = GameProcess.start(dir)) {
            game.send("tick 2");
            game.send("/pseclipseclient astrocraft solar lock total");
            // Without debug text, 100 ticks of the search show no Search line.
            assertFalse(game.send("tick 100").contains("[hud] Search:"));
            game.send("/pseclipse debugtext on");
            String out = game.send("tick 60");
            // Once debug text is on, the next 60 ticks show the best value so far and the COARSE
            // phase.
            assertTrue(out.contains("[hud] Search: best=0.000000@16.500005208, cur=") && out.contains("[hud] phase=COARSE, step="), out);
        }
    }
}
