package com.ixvitor.plaguedsuneclipse;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import host.GameProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 24-30: the Eclipse Effigy's refusals, its ritual (total solar eclipse lock, sizing, post effect), the loop
 * sound, the sunscreen while holding it and while the client searches, and its GeckoLib render provider.
 */
class EffigyRitualTest {
    private static final String P = "[chat] [Plagued Sun Eclipse] ";
    private static final String EFFIGY = "hold plaguedsuneclipse:eclipse_effigy";
    private static final String POST = "[render] post effect plaguedsuneclipse:shaders/post/eclipse_ritual.json";

    @TempDir
    Path dir;

    private String file(String path) throws Exception {
        return Files.readString(dir.resolve(path));
    }

    /** Job 24: the nether and underground refuse; a refusal starts the 200-tick cooldown. */
    @Test
    void refusals() throws Exception {
        try (GameProcess game = GameProcess.start(dir, "--without", "neepmeat")) {
            game.send("tick");
            game.send(EFFIGY);
            game.send("dim the_nether");
            assertTrue(game.send("use").contains(P + "The Eclipse Effigy only works in the Overworld."));
            game.send("dim overworld");
            game.send("tp 0.5 -63 0.5");
            assertTrue(game.send("use").contains(P + "You must be on the surface to use the Eclipse Effigy."));
            game.send("tp 0.5 -60 0.5");
            game.send("tick 199");
            assertTrue(game.send("use").isBlank());
            game.send("tick");
            assertTrue(game.send("use").contains("[sound] play minecraft:item.totem.use"), game.output());
        }
    }

    /** Jobs 25 and 26: the ritual, its sizing and post effect, the total lock stored, the revert on unlock. */
    @Test
    void ritualLocksTotalEclipseAndUnlockReverts() throws Exception {
        try (GameProcess game = GameProcess.start(dir, "--without", "neepmeat")) {
            game.send("tick");
            game.send("/pseclipse debugtext on");
            game.send(EFFIGY);
            assertTrue(game.send("use").contains("[sound] play minecraft:item.totem.use players at 0.5 -59.5 0.5"));
            String begun = game.send("tick 40");
            assertTrue(begun.contains("[render] clouds: off") && begun.contains("texture plaguedsuneclipse:textures/environment/darkness.png"), begun);
            assertTrue(begun.contains(POST + " loaded") && begun.contains(POST + " uniforms Progress=0.500"), begun);
            assertTrue(begun.contains("[render] astrocraft sky: diameterScale 1,"), begun);
            assertTrue(file("config/astrocraft.json").contains("\"diameterScale\": 18"));
            String end = game.send("tick 620");
            assertTrue(end.contains(P + "Locked TOTAL Astrocraft SOLAR eclipse: strength=1.0"), end);
            assertTrue(end.contains("sun occulted 1.00") && end.contains("[render] post effect off"), end);
            assertTrue(game.output().contains("FrozenApocalypse - level 1 in effect (day 0)"), game.output());
            assertTrue(game.send("/pseclipse astrocraft unlock").contains(P + "Reverted ritual Astrocraft sizing (unlock): diameterScale=14"));
            assertTrue(file("config/astrocraft.json").contains("\"diameterScale\": 14"));
        }
        // The ritual's total lock was stored (minStrength -1; the unlock clears only the flag).
        assertTrue(nbt("plaguedsuneclipse_astrocraft_lock").contains("\6\0\13minStrength\277\360\0\0\0\0\0\0"));
        assertTrue(nbt("plaguedsuneclipse_frozen_apocalypse_unlock").contains("\1\0\10unlocked\1"));
    }

    private String nbt(String id) throws Exception {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(dir.resolve("world/data/" + id + ".dat")))) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Job 26: with {@code enableRitualPostEffect: false} the dome shows but no post effect is loaded. */
    @Test
    void postEffectOffByConfig() throws Exception {
        Files.createDirectories(dir.resolve("config/plaguedsuneclipse"));
        Files.writeString(dir.resolve("config/plaguedsuneclipse/client.json"), "{\"enableRitualPostEffect\": false}");
        try (GameProcess game = GameProcess.start(dir, "--without", "neepmeat")) {
            game.send("tick");
            game.send(EFFIGY);
            game.send("use");
            String out = game.send("tick 40");
            assertTrue(out.contains("texture plaguedsuneclipse:textures/environment/darkness.png"), out);
            assertFalse(out.contains("[render] post effect"), out);
        }
    }

    /** Job 27: the loop sound plays while the effigy is held and stops when it is not. */
    @Test
    void loopSoundWhileHeld() throws Exception {
        try (GameProcess game = GameProcess.start(dir)) {
            game.send(EFFIGY);
            assertTrue(game.send("tick").contains("[sound] play plaguedsuneclipse:eclipse_effigy_loop players"));
            game.send("hold minecraft:rotten_flesh");
            assertTrue(game.send("tick").contains("[sound] stop plaguedsuneclipse:eclipse_effigy_loop"));
        }
    }

    /** Job 28: holding the effigy gives Solar Apocalypse's sunscreen (100 ticks), renewed while held. */
    @Test
    void sunscreenWhileHoldingEffigy() throws Exception {
        try (GameProcess game = GameProcess.start(dir)) {
            assertTrue(game.send("status").contains("Effects: none"));
            game.send(EFFIGY);
            game.send("tick 50");
            assertTrue(game.send("status").contains("Effects: solar_apocalypse:sunscreen (amplifier 0, 100 ticks)"), game.output());
        }
    }

    /** Job 29: a client-only search gives the search sunscreen; once the server stores a lock it is not renewed. */
    @Test
    void searchSunscreenUntilLocked() throws Exception {
        try (GameProcess game = GameProcess.start(dir)) {
            game.send("tick");
            game.send("/pseclipseclient astrocraft solar lock total");
            game.send("tick 5");
            assertTrue(game.send("status").contains("Effects: solar_apocalypse:sunscreen (amplifier 0, 60 ticks)"), game.output());
            assertTrue(game.send("/pseclipse astrocraft solar lock").contains(P + "Requested 1 client(s) lock"));
            game.send("tick 61");
            assertTrue(game.send("status").contains("Effects: none"), game.output());
        }
    }

    /** Job 30: the effigy's render provider, renderer, model ids and looping pulse animation through GeckoLib. */
    @Test
    void geckoLibRenderProvider() throws Exception {
        try (GameProcess game = GameProcess.start(dir)) {
            game.send(EFFIGY);
            String out = game.send("geckolib");
            String pkg = "com.ixvitor.plaguedsuneclipse.client.render.item.";
            assertTrue(out.contains("render provider: " + pkg + "EclipseEffigyRenderProvider\nrenderer: " + pkg + "EclipseEffigyRenderer\n"
                    + "model: plaguedsuneclipse:geo/eclipse_effigy.geo.json\ntexture: plaguedsuneclipse:textures/item/black_heart.png\n"
                    + "animations: plaguedsuneclipse:animations/eclipse_effigy.animation.json\ncontroller controller: pulse (loop), RUNNING"), out);
        }
    }
}
