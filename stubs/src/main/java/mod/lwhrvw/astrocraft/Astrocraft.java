// Stand-in for the Astrocraft client mod's entrypoint and config holder (mod.lwhrvw.astrocraft.Astrocraft).
package mod.lwhrvw.astrocraft;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import host.Out;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import mod.lwhrvw.astrocraft.config.AstrocraftConfig;
import mod.lwhrvw.astrocraft.planets.PlanetManager;
import mod.lwhrvw.astrocraft.planets.PlanetRenderer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_638;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads {@code astrocraft.json} and, every frame, advances planet time and renders the sun and moon (a
 * {@code [render] astrocraft sky: …} line when what is drawn changes).
 */
public class Astrocraft implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Astrocraft");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static AstrocraftConfig CONFIG = new AstrocraftConfig();
    private static String lastSky = "";

    @Override
    public void onInitializeClient() {
        CONFIG = loadConfig(FabricLoader.getInstance().getConfigDir().resolve("astrocraft.json"));
        WorldRenderEvents.START.register(context -> renderSky());
    }

    /** Planet time at world time 0: the configured seed wrapped into [0, seedLimit). */
    public static double getSeedTime() {
        AstrocraftConfig.PlanetTimeOptions options = CONFIG.planetTimeOptions;
        double seed = options.seed;
        double limit = options.seedLimit;
        if (limit > 0.0) {
            seed %= limit;
            if (seed < 0.0) {
                seed += limit;
            }
        }
        return seed;
    }

    private static void renderSky() {
        class_310 client = class_310.method_1551();
        class_638 world = client == null ? null : client.field_1687;
        if (world == null) {
            return;
        }
        long timeOfDay = world.method_8532();
        PlanetManager.updateTime(timeOfDay);
        PlanetRenderer.renderSky(timeOfDay);
        String sky = PlanetRenderer.hostSkyLine();
        if (!sky.equals(lastSky)) {
            lastSky = sky;
            Out.render(sky);
        }
    }

    /** Reads the config (missing fields keep their defaults); writes the defaults only when there is no file. */
    private static AstrocraftConfig loadConfig(Path path) {
        AstrocraftConfig config = null;
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                config = GSON.fromJson(reader, AstrocraftConfig.class);
            } catch (IOException | JsonParseException e) {
                LOGGER.warn("Could not read {}, using defaults: {}", path, e.toString());
                return new AstrocraftConfig();
            }
        }
        if (config == null) {
            config = new AstrocraftConfig();
        }
        if (config.planetTimeOptions == null) {
            config.planetTimeOptions = new AstrocraftConfig.PlanetTimeOptions();
        }
        if (Files.exists(path)) {
            return config;
        }
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException e) {
            LOGGER.warn("Could not write {}: {}", path, e.toString());
        }
        return config;
    }
}
