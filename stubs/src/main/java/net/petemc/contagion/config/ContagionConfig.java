// Stand-in for Contagion's config (net.petemc.contagion.config.ContagionConfig), file <configDir>/contagion.json.
package net.petemc.contagion.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import org.slf4j.LoggerFactory;

/**
 * Contagion's settings; {@link #INSTANCE} is read from the config file at start (written with defaults if absent).
 */
public class ContagionConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** The settings in use. */
    public static ContagionConfig INSTANCE = new ContagionConfig();

    /** How long an infection lasts, in seconds. */
    public int infectionDuration = 600;
    /** How long the immunity after a cure lasts, in seconds. */
    public int immunityDuration = 1200;

    /** Reads {@link #INSTANCE} from the config file, writing the defaults there when it is absent. */
    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("contagion.json");
        try {
            if (Files.isRegularFile(file)) {
                try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    ContagionConfig read = GSON.fromJson(r, ContagionConfig.class);
                    if (read != null) {
                        INSTANCE = read;
                    }
                }
            } else {
                Files.createDirectories(file.getParent());
                try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    GSON.toJson(INSTANCE, w);
                }
            }
        } catch (IOException | RuntimeException e) {
            LoggerFactory.getLogger("Contagion").warn("could not read {}: {}", file, e.toString());
        }
    }
}
