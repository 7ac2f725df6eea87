/*
 * Starts the game in a fresh directory in two ways. With every mod present, a gated mixin and the
 * effigy, trophy and sound registrations must appear in the output, and hold must find both items.
 * With all seven other mods left out, the compat mixins must be skipped while the core mixin still
 * applies and no exception is printed.
 */
package com.ixvitor.plaguedsuneclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import host.GameProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 1: the game starts with every stand-in mod (gated mixins applied) and without them (gated mixins skipped);
 * job 2: the effigy, the trophy block and item and the loop sound are registered, both items are in the
 * FUNCTIONAL tab and {@code hold} finds them.
 */
class StartTest {
    /**
     * A mixin tied to a mod: its line must appear in the first test and be absent in the second.
     */
    private static final String GATED = "Mixin applied: compat.contagion.MixinPlayerFoodContagionInfectionChance";

    @TempDir
    Path dir;

    @Test
    void startsWithEveryModAndRegisters() throws Exception {
        GameProcess game = GameProcess.start(dir);
        try {
            String out = game.output();
            assertTrue(out.contains(GATED) && out.contains("Mixin applied: compat.existence.MixinExistenceFeatureConfigGate"), out);
            assertTrue(out.contains("Registry block: [plaguedsuneclipse:eclipse_trophy]"), out);
            // Matches the end of a list that closes with the two items, without depending on its
            // earlier entries.
            assertTrue(out.contains("plaguedsuneclipse:eclipse_effigy, plaguedsuneclipse:eclipse_trophy]"), out);
            assertTrue(out.contains("Registry sound_event: [plaguedsuneclipse:eclipse_effigy_loop]"), out);
            assertTrue(out.contains("Creative tab minecraft:functional_blocks: plaguedsuneclipse:eclipse_effigy, "
                    + "plaguedsuneclipse:eclipse_trophy"), out);
            assertTrue(game.send("hold plaguedsuneclipse:eclipse_effigy").contains("Holding plaguedsuneclipse:eclipse_effigy"));
            // The offhand argument places the trophy in the off hand, which the status reply then
            // confirms.
            assertTrue(game.send("hold plaguedsuneclipse:eclipse_trophy offhand").contains("in the off hand"));
            assertTrue(game.send("status").contains("Off hand: 1x plaguedsuneclipse:eclipse_trophy"));
        } finally {
            assertEquals(0, game.stop(), game.output());
        }
    }

    @Test
    void startsWithoutTheOtherMods() throws Exception {
        GameProcess game = GameProcess.start(dir, "--without",
                "astrocraft,solar_apocalypse,neepmeat,frozen_apocalypse,existence,contagion,entityculling");
        try {
            String reply = game.send("/pseclipse status") + game.send("tick 5");
            String out = game.output();
            // The core mixin applies even with every other mod absent, and the console comes up.
            assertTrue(out.contains("Mixin applied: MixinEntitySunIgniteScaling") && out.contains("console ready"), out);
            // None of the gated mixin, any mixin under compat., or the client mixins whose names
            // start as listed may be applied.
            assertFalse(out.contains(GATED) || out.contains("Mixin applied: compat.") || out.contains("Mixin applied: client.MixinAstrocraft"), out);
            // With its mod absent, the time lock reports DISABLED in the chat reply to /pseclipse
            // status.
            assertTrue(reply.contains("[chat] [Plagued Sun Eclipse] Astrocraft time lock: DISABLED"), reply);
            // No exception text may appear anywhere in the output.
            assertFalse(out.contains("Exception"), out);
        } finally {
            assertEquals(0, game.stop(), game.output());
        }
    }
}
