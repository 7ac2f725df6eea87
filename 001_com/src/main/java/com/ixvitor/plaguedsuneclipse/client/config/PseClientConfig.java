package com.ixvitor.plaguedsuneclipse.client.config;

import com.ixvitor.plaguedsuneclipse.client.AstrocraftDiameterScaleSync;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-only config (written to the config directory as plaguedsuneclipse.client.json).
 */
@Environment(EnvType.CLIENT)
public final class PseClientConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/Config");
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .serializeSpecialFloatingPointValues()
            .create();

    private static final String FILE_NAME = "plaguedsuneclipse.client.json";
    private static volatile Data data = new Data();

    private PseClientConfig() {
    }

    @Environment(EnvType.CLIENT)
    public static final class Data {
        public boolean enableSolarApocalypseSunScaling = true;
        public boolean enableMoonDeScaling = true;

        public boolean ritualTweaksHaveBackup = false;
        public int ritualTweaksBackupDiameterScale = 0;
        public boolean ritualTweaksBackupMoonDeScaling = true;
        public boolean ritualTweaksBackupSunScaling = true;

        public int ritualAstrocraftDiameterScale = 18;

        public boolean enableRitualPostEffect = true;
        public boolean enableRitualWorldBubble = true;

        public Double cachedSolarLockPlanetTime = null;
        public Double cachedSolarLockStrength = null;
        public Double cachedSolarLockThreshold = null;
        public Double cachedLunarLockPlanetTime = null;
        public Double cachedLunarLockStrength = null;
        public Double cachedLunarLockThreshold = null;
    }

    public static Data get() {
        return data;
    }

    public static void loadAndApply() {
        data = load();
        applyToRuntime();
    }

    public static void applyToRuntime() {
        try {
            AstrocraftDiameterScaleSync.setEnabled(get().enableSolarApocalypseSunScaling);
        } catch (Throwable t) {
            LOGGER.warn("Failed to apply diameterScale sync toggle", t);
        }
    }

    public static void save() {
        Path path = getConfigPath();
        try {
            Files.createDirectories(path.getParent());
            Path tmpPath = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmpPath)) {
                GSON.toJson(data, w);
            }
            try {
                Files.move(tmpPath, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(tmpPath, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to save client config to {}", path, e);
        }
    }

    public static Data load() {
        Path path = getConfigPath();
        if (!Files.isRegularFile(path)) {
            Data defaults = new Data();
            data = defaults;
            save();
            return defaults;
        }
        try (Reader r = Files.newBufferedReader(path)) {
            Data loaded = GSON.fromJson(r, Data.class);
            if (loaded == null) {
                loaded = new Data();
                data = loaded;
                try {
                    save();
                } catch (Throwable ignored) {
                }
            }
            return loaded;
        } catch (JsonSyntaxException e) {
            // Invalid or truncated JSON: reset to defaults and overwrite.
            LOGGER.warn("Client config at {} is invalid/truncated; resetting to defaults", path);
            Data defaults = new Data();
            data = defaults;
            try {
                save();
            } catch (Throwable ignored) {
            }
            return defaults;
        } catch (Throwable t) {
            LOGGER.warn("Failed to load client config from {} (using defaults)", path, t);
            Data defaults = new Data();
            data = defaults;
            try {
                save();
            } catch (Throwable ignored) {
            }
            return defaults;
        }
    }

    private static Path getConfigPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }
}
