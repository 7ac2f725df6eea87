/*
 * Starts one game process per test in a temporary directory and types server (`/pseclipse`) and
 * client (`/pseclipseclient`) commands. It checks both the chat replies and the JSON saved to
 * `common.json`. `switchCommand` holds the shared on/off/toggle sequence for the two server
 * switches and rereads the file after each step, so a reply that was not saved fails. Status is
 * checked in two stages: the immediate reply, then output gathered over later ticks once the
 * client's evaluation comes back.
 */
package com.ixvitor.plaguedsuneclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.GameProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 7-11: {@code /pseclipse debugtext|wormlog} (saved to common.json, unknown below op level 2),
 * {@code /pseclipse status} with the client's status, {@code /pseclipseclient debugtext}, {@code playsound} and
 * {@code sounddiag}.
 */
class CommandsTest {
    /**
     * Prefix every mod chat reply carries; expected texts are appended to it.
     */
    private static final String P = "[chat] [Plagued Sun Eclipse] ";

    @TempDir
    Path dir;

    /**
     * Rereads the file on every call, since each switch command rewrites it and the checks must
     * see the latest save.
     */
    private String common() throws Exception {
        return Files.readString(dir.resolve("config/plaguedsuneclipse/common.json"));
    }

    /** Types {@code root} with no argument, on, off and toggle; checks the replies and the saved {@code field}. */
    private void switchCommand(GameProcess game, String root, String text, String field) throws Exception {
        // The bare command only reports the state; in a fresh directory both switches start
        // disabled and `common.json` already exists at this point.
        assertTrue(game.send(root).contains(P + text + ": DISABLED"));
        assertTrue(common().contains("\"" + field + "\": false"), common());
        assertTrue(game.send(root + " on").contains(P + text + ": ENABLED"));
        assertTrue(common().contains("\"" + field + "\": true"), common());
        assertTrue(game.send(root + " off").contains(P + text + ": DISABLED"));
        assertTrue(common().contains("\"" + field + "\": false"), common());
        // `toggle` from DISABLED must give ENABLED; the saved value after the toggle is not
        // checked.
        assertTrue(game.send(root + " toggle").contains(P + text + ": ENABLED"));
    }

    @Test
    void debugText() throws Exception {
        try (GameProcess game = GameProcess.start(dir)) {
            switchCommand(game, "/pseclipse debugtext", "Debug text", "enableDebugText");
        }
    }

    @Test
    void wormLog() throws Exception {
        try (GameProcess game = GameProcess.start(dir)) {
            switchCommand(game, "/pseclipse wormlog", "Worm logging", "enableWormLogging");
        }
    }

    @Test
    void belowOpLevelTwoTheCommandIsUnknown() throws Exception {
        // `--op 0` gives the player permission level 0, where the `/pseclipse` commands are not
        // offered and the command parser reports them as unknown.
        try (GameProcess game = GameProcess.start(dir, "--op", "0")) {
            for (String line : new String[] {"/pseclipse debugtext on", "/pseclipse wormlog on", "/pseclipse status"}) {
                String reply = game.send(line);
                assertTrue(reply.contains("[chat] Unknown or incomplete command"), reply);
            }
            // The refused commands must have left both saved switches at false.
            assertTrue(common().contains("\"enableDebugText\": false") && common().contains("\"enableWormLogging\": false"), common());
        }
    }

    @Test
    void statusShowsServerThenClient() throws Exception {
        try (GameProcess game = GameProcess.start(dir)) {
            // A tick before asking for status lets the join finish, as `AstrocraftLockTest.start`
            // does.
            game.send("tick 1");
            String reply = game.send("/pseclipse status");
            // Only the presence of each line is checked, not the order of the server and client
            // lines in the reply.
            for (String line : new String[] {"Server eclipse totality: solar=(none), lunar=(none)",
                    "Requested your client Astrocraft status...", "Client config: sunScaling=on", "Astrocraft time lock: DISABLED",
                    "Astrocraft diameterScale: current=14", "Sun: occulted=0.0, inShadow=0.0"}) {
                assertTrue(reply.contains(P + line), line + " in " + reply);
            }
            String after = "";
            // The client's evaluation arrives after the reply; this polls single ticks with 10 ms
            // sleeps, up to 100 rounds, stopping as soon as "Direct eval" appears.
            for (int i = 0; i < 100 && !after.contains("Direct eval"); i++) {
                after += game.send("tick 1");
                Thread.sleep(10);
            }
            // 16.5 is the fresh world's starting planet time, at which the solar strength is zero.
            assertTrue(after.contains(P + "Direct eval @ planetTime=16.5") && after.contains("solarStrength=0.0"), after);
            assertTrue(after.contains(P + "Moon phase @ planetTime=16.5"), after);
        }
    }

    @Test
    void clientDebugText() throws Exception {
        // `/pseclipseclient` still works at op level 0 and writes the same `enableDebugText` field
        // the server command uses.
        try (GameProcess game = GameProcess.start(dir, "--op", "0")) {
            assertTrue(game.send("/pseclipseclient debugtext").contains(P + "Debug text: DISABLED"));
            assertTrue(game.send("/pseclipseclient debugtext on").contains(P + "Debug text: ENABLED"));
            assertTrue(common().contains("\"enableDebugText\": true"), common());
            // `toggle` from ENABLED gives DISABLED, and the `off` that follows keeps it so, which
            // is what the file must hold.
            assertTrue(game.send("/pseclipseclient debugtext toggle").contains(P + "Debug text: DISABLED"));
            assertTrue(game.send("/pseclipseclient debugtext off").contains(P + "Debug text: DISABLED"));
            assertTrue(common().contains("\"enableDebugText\": false"), common());
        }
    }

    @Test
    void playSoundAndSoundDiag() throws Exception {
        try (GameProcess game = GameProcess.start(dir)) {
            String reply = game.send("/pseclipseclient playsound");
            // The process prints a "[sound] play" line with the id and category for each sound it
            // plays, besides the mod's chat confirmation.
            assertTrue(reply.contains("[sound] play plaguedsuneclipse:eclipse_effigy_loop master")
                    && reply.contains(P + "Played sound: plaguedsuneclipse:eclipse_effigy_loop"), reply);
            reply = game.send("/pseclipseclient sounddiag");
            // `sounddiag` reports the master and players volumes, then plays a vanilla pickup
            // sound and the effigy loop, both on master.
            assertTrue(reply.contains(P + "Sound volumes: master=1.0, players=1.0")
                    && reply.contains(P + "Playing vanilla test sound + effigy sound...")
                    && reply.contains("[sound] play minecraft:entity.experience_orb.pickup master")
                    && reply.contains("[sound] play plaguedsuneclipse:eclipse_effigy_loop master"), reply);
        }
    }
}
