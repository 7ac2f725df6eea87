// Stand-in for Frozen Apocalypse's config, file <configDir>/frozen_apocalypse.json.
package jaggwagg.frozen_apocalypse.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;
import org.slf4j.LoggerFactory;

/**
 * The list of apocalypse levels, read from the config file (written with defaults when absent).
 */
public class FrozenApocalypseConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private List<ApocalypseLevel> apocalypseLevels = new ArrayList<>(List.of(
            new ApocalypseLevel(0, 0, 0.0f),
            new ApocalypseLevel(1, 0, 0.5f),
            new ApocalypseLevel(2, 2, 1.0f),
            new ApocalypseLevel(3, 4, 2.0f)));

    public List<ApocalypseLevel> getApocalypseLevels() {
        return apocalypseLevels;
    }

    /** Reads the config file, or writes and returns the defaults. */
    public static FrozenApocalypseConfig load() {
        FrozenApocalypseConfig defaults = new FrozenApocalypseConfig();
        Path file = FabricLoader.getInstance().getConfigDir().resolve("frozen_apocalypse.json");
        try {
            if (Files.isRegularFile(file)) {
                try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    FrozenApocalypseConfig read = GSON.fromJson(r, FrozenApocalypseConfig.class);
                    if (read != null && read.apocalypseLevels != null && !read.apocalypseLevels.isEmpty()) {
                        return read;
                    }
                }
            } else {
                Files.createDirectories(file.getParent());
                try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    GSON.toJson(defaults, w);
                }
            }
        } catch (IOException | RuntimeException e) {
            LoggerFactory.getLogger("FrozenApocalypse").warn("could not read {}: {}", file, e.toString());
        }
        return defaults;
    }
}
