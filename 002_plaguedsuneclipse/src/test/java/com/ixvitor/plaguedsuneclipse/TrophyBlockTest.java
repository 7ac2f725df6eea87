/*
 * Places the trophy twice with useon and checks the logged facing and outline box. The first
 * placement is made from the starting view onto block 3, -61, 3; the second follows a teleport
 * with pitch 90 and targets 3, -61, 6.
 */
package com.ixvitor.plaguedsuneclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import host.GameProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 34: the Eclipse Trophy placed with {@code useon} faces away from the player's look, its shape turned with it. */
class TrophyBlockTest {
    @TempDir
    Path dir;

    @Test
    void trophyFacesAwayFromTheLook() throws Exception {
        GameProcess game = GameProcess.start(dir);
        try {
            game.send("hold plaguedsuneclipse:eclipse_trophy");
            // Clicks the top face of the block, so the trophy is placed one block higher, at y
            // -60.
            game.send("useon 3 -61 3 up");
            // Yaw 0 and pitch 90 turn the player to look straight down.
            game.send("tp 0.5 -60 0.5 0 90");
            // Held again before the second placement.
            game.send("hold plaguedsuneclipse:eclipse_trophy");
            game.send("useon 3 -61 6 up");
            game.send("status");
            String out = game.output();
            // Facing north, the outline stretches along z from -0.99 to 1.00 while x and y stay
            // 0.15 to 0.85; facing up, the long span moves to y 0.00 to 1.99.
            assertTrue(out.contains("Placed Block{plaguedsuneclipse:eclipse_trophy}[facing=north] at 3, -60, 3, "
                    + "outline x 0.15..0.85, y 0.15..0.85, z -0.99..1.00"), out);
            assertTrue(out.contains("Placed Block{plaguedsuneclipse:eclipse_trophy}[facing=up] at 3, -60, 6, "
                    + "outline x 0.15..0.85, y 0.00..1.99, z 0.15..0.85"), out);
        } finally {
            assertEquals(0, game.stop(), game.output());
        }
    }
}
