// Stand-in for Minecraft 1.20.1 MinecraftServer (not obfuscated; its methods carry intermediary names).
package net.minecraft.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2874;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_3485;
import net.minecraft.class_5321;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server: an overworld and a nether under {@code <gameDir>/world}, players, commands,
 * structure templates, and the tick that drives it all on the calling thread.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");

    private final Path worldDir;
    private final long seed;
    private final class_1928 gameRules = new class_1928();
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324();
    private final class_2170 commandManager = new class_2170();
    private final class_3485 structureTemplateManager = new class_3485();
    private int ticks;

    public MinecraftServer(Path gameDir) {
        this.worldDir = gameDir.resolve("world");
        this.seed = loadSeed(worldDir.resolve("seed.txt"));
        class_3218 overworld = new class_3218(this, class_1937.field_25179, class_2874.hostOverworld, seed,
                worldDir.resolve("data"));
        class_3218 nether = new class_3218(this, class_1937.hostNetherKey, class_2874.hostNether, seed,
                worldDir.resolve("DIM-1").resolve("data"));
        nether.hostFollowClock(overworld);
        worlds.put(class_1937.field_25179, overworld);
        // Only these two worlds exist, so getWorld gives null for the End, which Minecraft's
        // server also creates.
        worlds.put(class_1937.hostNetherKey, nether);
        try {
            Path timeFile = worldDir.resolve("time.txt");
            if (Files.isRegularFile(timeFile)) {
                String[] time = Files.readString(timeFile, StandardCharsets.UTF_8).trim().split(" ");
                overworld.hostSetTime(Long.parseLong(time[0]));
                overworld.hostSetTimeOfDay(Long.parseLong(time[1]));
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not read the world time", e);
        }
    }

    private static long loadSeed(Path file) {
        try {
            // The seed lives in seed.txt here, while Minecraft keeps it in the world's level.dat.
            if (Files.isRegularFile(file)) {
                return Long.parseLong(Files.readString(file, StandardCharsets.UTF_8).trim());
            }
            long seed = new java.util.Random().nextLong();
            Files.createDirectories(file.getParent());
            Files.writeString(file, Long.toString(seed), StandardCharsets.UTF_8);
            return seed;
        } catch (IOException | NumberFormatException e) {
            LOGGER.warn("Could not read or write the world seed {}", file, e);
            return 0L;
        }
    }

    public class_1928 hostGameRules() {
        return gameRules;
    }

    // ---------------------------------------------------------------- mapped

    /** getPlayerManager. */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** getTicks. */
    public int method_3780() {
        return ticks;
    }

    /** isDedicated. */
    public boolean method_3816() {
        // Fixed false here; in Minecraft this depends on the kind of server, true for a dedicated
        // server and false for the integrated one.
        return false;
    }

    /** getWorld(key): the world or null. */
    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    /** getOverworld. */
    public class_3218 method_30002() {
        return worlds.get(class_1937.field_25179);
    }

    /** getStructureTemplateManager. */
    public class_3485 method_27727() {
        return structureTemplateManager;
    }

    /** Runs the task now: the caller is the server thread. */
    public void execute(Runnable task) {
        // Runs inline on any thread; Minecraft's server queues a task sent from another thread to
        // run later on the server thread.
        task.run();
    }

    // ---------------------------------------------------------------- host

    public class_3218 hostOverworld() {
        return method_30002();
    }

    public class_3218 hostNether() {
        return worlds.get(class_1937.hostNetherKey);
    }

    public List<class_3218> hostWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /** A player in the overworld standing on the surface at spawn. */
    public class_3222 hostAddPlayer(String name, int opLevel) {
        class_3218 overworld = method_30002();
        class_3222 player = new class_3222(this, overworld, name, opLevel);
        class_2338 spawn = overworld.method_43126();
        player.method_23327(spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5);
        overworld.method_8649(player);
        playerManager.hostAdd(player);
        return player;
    }

    /**
     * One server tick: START_SERVER_TICK, then per world time, entities and random ticks, END_WORLD_TICK,
     * then END_SERVER_TICK.
     */
    public void hostTick() {
        ticks++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (class_3218 world : hostWorlds()) {
            // START_WORLD_TICK is never fired here, whereas Fabric fires it before each world's
            // tick.
            world.hostTick(world == method_30002());
            ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(world);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Writes the dirty persistent states of every world, and the world time. */
    public void hostSave() {
        for (class_3218 world : hostWorlds()) {
            world.method_17983().hostSave();
        }
        try {
            class_3218 overworld = method_30002();
            Files.writeString(worldDir.resolve("time.txt"), overworld.method_8510() + " " + overworld.method_8532(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Could not write the world time", e);
        }
    }

    public CommandDispatcher<class_2168> hostDispatcher() {
        return commandManager.hostDispatcher();
    }

    /** Runs a command (without the slash) as the player; errors are shown in chat. */
    public void hostRunCommand(class_3222 player, String commandWithoutSlash) {
        commandManager.hostExecute(player.hostCommandSource(), commandWithoutSlash);
    }

    /** The entities the player's client sees: those in its world whose tracker reaches it. */
    public List<class_1297> hostTrackedEntities(class_3222 viewer) {
        return viewer.hostServerWorld().hostChunkStorage().hostTrackedBy(viewer);
    }
}
