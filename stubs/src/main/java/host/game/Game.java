// Stand-in for what Minecraft's client main and integrated server start do for a Fabric mod: the start sequence.
package host.game;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.fabric.impl.networking.InProcessNetwork;
import net.minecraft.class_1132;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Game side of the launcher (loaded through the game class loader, so it uses game classes directly): creates the
 * integrated server and the client, runs the entrypoints, fires the start events, lets the player join and then
 * hands over to the {@link Console}.
 */
public final class Game {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/Launcher");

    private Game() {
    }

    /**
     * Starts the game and runs the console until {@code quit} or the end of the input.
     *
     * @param gameDir           the game directory (world and config live below it)
     * @param mainEntrypoints   ModInitializer classes: the stand-in mods' first, then the mod's
     * @param clientEntrypoints ClientModInitializer classes, in the same order
     * @param opLevel           the player's operator level
     */
    public static void run(Path gameDir, List<String> mainEntrypoints, List<String> clientEntrypoints, int opLevel)
            throws Exception {
        LOGGER.info("Starting the game in {}", gameDir);
        MinecraftServer server = new class_1132(gameDir);
        class_310 client = new class_310();

        for (String name : mainEntrypoints) {
            LOGGER.info("Running main entrypoint {}", name);
            ((ModInitializer) instantiate(name)).onInitialize();
        }
        for (String name : clientEntrypoints) {
            LOGGER.info("Running client entrypoint {}", name);
            ((ClientModInitializer) instantiate(name)).onInitializeClient();
        }
        for (class_2378<?> registry : List.of(class_7923.field_41175, class_7923.field_41178, class_7923.field_41172)) {
            LOGGER.info("Registry {}: {}", registry.hostRegistryId().method_12832(), registry.hostIds().stream()
                    .filter(id -> !id.method_12836().equals("minecraft")).map(class_2960::toString).toList());
        }
        ItemGroupEvents.hostBuildEntries(class_7706.field_40197);

        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        for (class_3218 world : List.of(server.hostOverworld(), server.hostNether())) {
            ServerWorldEvents.LOAD.invoker().onWorldLoad(server, world);
        }
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        CommandRegistrationCallback.EVENT.invoker().register(server.hostDispatcher(), null, null);

        class_3222 player = server.hostAddPlayer("Player", opLevel);
        InProcessNetwork.hostSetClient(client);
        client.hostJoin(server, player);
        ClientCommandInternals.hostRegister();
        InProcessNetwork.hostJoined(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, InProcessNetwork.SENDER, server);
        InProcessNetwork.hostDrain();
        client.hostDrainRenderCalls();
        LOGGER.info("Player joined (op level {}); console ready", opLevel);

        new Console(server, client, player).run();
    }

    private static Object instantiate(String className) throws ReflectiveOperationException {
        Class<?> type = Class.forName(className, true, Game.class.getClassLoader());
        return type.getDeclaredConstructor().newInstance();
    }
}
