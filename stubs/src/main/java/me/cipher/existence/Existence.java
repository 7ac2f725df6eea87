// Stand-in for the Existence mod (mod id existence, me.cipher.existence.Existence): its five haunting features.
package me.cipher.existence;

import java.util.List;
import java.util.Random;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every {@link #CHECK_INTERVAL_TICKS} server ticks, tries each of its five features once; each feature picks a
 * random player and logs what it does there.
 */
public class Existence implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Existence");
    /** How often the features are tried, in server ticks. */
    public static final int CHECK_INTERVAL_TICKS = 20;
    private static final Random RANDOM = new Random();
    private static int tickCounter;

    @Override
    public void onInitialize() {
        ServerTickEvents.END_SERVER_TICK.register(Existence::tick);
    }

    private static void tick(MinecraftServer server) {
        if (++tickCounter % CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        handleGhostSpawn(server);
        handleDiarySpawn(server);
        triggerRealReveal(server);
        spawnRelic(server);
        spawnRecorder(server);
    }

    /** A ghost appears a few blocks from a player. */
    public static void handleGhostSpawn(MinecraftServer server) {
        class_3222 player = pickPlayer(server);
        if (player == null) {
            return;
        }
        LOGGER.info("ghost spawned near {} at {}", player.method_5820(), near(player, 12));
    }

    /** A diary is left on the ground near a player. */
    public static void handleDiarySpawn(MinecraftServer server) {
        class_3222 player = pickPlayer(server);
        if (player == null) {
            return;
        }
        LOGGER.info("diary placed near {} at {}", player.method_5820(), near(player, 6));
    }

    /** The presence shows itself to a player. */
    public static void triggerRealReveal(MinecraftServer server) {
        class_3222 player = pickPlayer(server);
        if (player == null) {
            return;
        }
        LOGGER.info("real reveal to {} at {}", player.method_5820(), near(player, 0));
    }

    /** A relic is buried near a player. */
    public static void spawnRelic(MinecraftServer server) {
        class_3222 player = pickPlayer(server);
        if (player == null) {
            return;
        }
        LOGGER.info("relic spawned near {} at {}", player.method_5820(), near(player, 24));
    }

    /** A recorder starts playing near a player. */
    public static void spawnRecorder(MinecraftServer server) {
        class_3222 player = pickPlayer(server);
        if (player == null) {
            return;
        }
        LOGGER.info("recorder spawned near {} at {}", player.method_5820(), near(player, 10));
    }

    private static class_3222 pickPlayer(MinecraftServer server) {
        List<class_3222> players = server.method_3760().method_14571();
        return players.isEmpty() ? null : players.get(RANDOM.nextInt(players.size()));
    }

    private static String near(class_3222 player, int radius) {
        int x = (int) Math.floor(player.method_23317()) + RANDOM.nextInt(2 * radius + 1) - radius;
        int z = (int) Math.floor(player.method_23321()) + RANDOM.nextInt(2 * radius + 1) - radius;
        return x + ", " + (int) Math.floor(player.method_23318()) + ", " + z;
    }
}
