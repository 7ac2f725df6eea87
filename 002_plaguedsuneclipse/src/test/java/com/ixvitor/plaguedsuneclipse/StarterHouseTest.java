/*
 * Starts a world twice in the same directory. The first run must place the house near spawn and
 * leave a marker file in world data; the second run, on the saved world, must not place or mention
 * it again.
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
 * Job 41: on the first start the starter house template is placed near spawn, and not again after a restart.
 */
class StarterHouseTest {
    /**
     * All seven other mods are left out in both runs.
     */
    private static final String WITHOUT = "astrocraft,solar_apocalypse,neepmeat,frozen_apocalypse,existence,contagion,entityculling";

    @TempDir
    Path dir;

    @Test
    void placedOnceNearSpawn() throws Exception {
        GameProcess game = GameProcess.start(dir, "--without", WITHOUT);
        try {
            assertTrue(game.output().contains("StarterHouse - Placed starter house near spawn at [0, -63, -4]"), game.output());
        } finally {
            assertEquals(0, game.stop(), game.output());
        }
        // The marker file is checked between the two runs, after the first stop.
        assertTrue(Files.exists(dir.resolve("world/data/plaguedsuneclipse_starter_house.dat")));

        // The same directory, so the second run loads the saved world.
        game = GameProcess.start(dir, "--without", WITHOUT);
        try {
            game.send("tick 101");
            // Checked after 101 ticks, and both capitalisations of the phrase are ruled out.
            assertFalse(game.output().contains("Starter house") || game.output().contains("starter house"), game.output());
        } finally {
            assertEquals(0, game.stop(), game.output());
        }
    }
}
