package com.ixvitor.plaguedsuneclipse.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lightweight common configuration.
 * Stored in config/plaguedsuneclipse.common.json.
 */
public final class PseCommonConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/Config");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "plaguedsuneclipse.common.json";

    public static final class Data {
        public boolean enableDebugText = false;
        public boolean enableWormLogging = false;
        public double ritualTotalityThreshold = 0.999999;
        public double solarApocalypseTotalityThreshold = 0.999999;
        public int neepMeatSwallowOrbitTicks = 200;
        public double neepMeatSwallowOrbitRadius = 6.0;
        public double neepMeatSwallowOrbitMaxSpeed = 6.0;
    }

    private static volatile Data data = new Data();

    private PseCommonConfig() {
    }

    public static Data get() {
        return data;
    }

    public static void load() {
        data = loadInternal();
    }

    public static void save() {
        Path path = getConfigPath();
        try {
            Files.createDirectories(path.getParent());
            try (Writer w = Files.newBufferedWriter(path)) {
                GSON.toJson(data, w);
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to save common config to {}", path, e);
        }
    }

    private static Data loadInternal() {
        Path path = getConfigPath();
        if (!Files.isRegularFile(path)) {
            Data defaults = new Data();
            data = defaults;
            save();
            return defaults;
        }

        try (Reader r = Files.newBufferedReader(path)) {
            var loaded = GSON.fromJson(r, Data.class);
            return loaded == null ? new Data() : loaded;
        } catch (Throwable t) {
            LOGGER.warn("Failed to load common config from {} (using defaults)", path, t);
            return new Data();
        }
    }

    private static Path getConfigPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }
}
