package com.ixvitor.plaguedsuneclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import host.GameProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the game starts with the mod, lists the mixins applied, and answers a command of the mod. */
class StartTest {
    @TempDir
    Path dir;

    @Test
    void startsAndAnswersDebugText() throws Exception {
        GameProcess game = GameProcess.start(dir);
        try {
            assertTrue(game.output().contains("Mixin applied: "), game.output());
            String reply = game.send("/pseclipse debugtext");
            assertTrue(reply.contains("[chat] [Plagued Sun Eclipse] Debug text: DISABLED"), reply);
        } finally {
            assertEquals(0, game.stop(), game.output());
        }
    }
}
