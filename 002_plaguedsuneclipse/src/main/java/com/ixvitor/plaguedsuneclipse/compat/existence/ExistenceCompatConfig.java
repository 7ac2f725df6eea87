/*
 * Holds the Existence compatibility settings (per-source enable flags, check intervals and chance
 * percentages) in a volatile Data object read through get(). load parses existencealone.json with
 * Gson, clamps each interval to at least 1 and each chance to 0–100, and installs the result. It
 * then writes the result back, so the file gains any missing fields in canonical form. A missing
 * file gets defaults written to it; any other failure falls back to in-memory defaults.
 */
package com.ixvitor.plaguedsuneclipse.compat.existence;

import com.ixvitor.plaguedsuneclipse.config.PseConfigPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings for the Existence / PSE compatibility content.
 *
 * These values live in their own JSON file.
 */
public final class ExistenceCompatConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/ExistenceConfig");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final String FILE_NAME = "existencealone.json";

    /**
     * Replaced as a whole by load; volatile so that readers calling get() see the new reference.
     */
    private static volatile Data data = new Data();

    private ExistenceCompatConfig() {}

    public static final class Data {
        public boolean enabled = true;

        public boolean enableGhostSpawns = true;
        public int ghostCheckIntervalTicks = 80;
        public int ghostSpawnChancePercent = 100;

        public boolean enableDiarySpawns = true;
        public int diaryCheckIntervalTicks = 80;
        public int diarySpawnChancePercent = 100;

        public boolean enableRealReveal = true;
        public int realRevealCheckIntervalTicks = 80;
        public int realRevealChancePercent = 100;

        // Relic / recorder spawn sources
        public boolean enableRelicSpawns = true;
        public int relicCheckIntervalTicks = 80;
        public int relicSpawnChancePercent = 100;

        public boolean enableRecorderSpawns = true;
        public int recorderCheckIntervalTicks = 80;
        public int recorderSpawnChancePercent = 100;
    }

    public static Data get() {
        return data;
    }

    public static void load() {
        data = loadInternal();
    }

    /**
     * Serializes the current data field rather than a parameter, so callers assign data first; it
     * writes directly to the target path.
     */
    private static void save() {
        Path path = getConfigPath();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to save Existence compat config to {}", path, e);
        }
    }

    private static Data loadInternal() {
        Path path = getConfigPath();
        if (!Files.isRegularFile(path)) {
            Data defaults = new Data();
            // Assigned before save, because save writes whatever data holds.
            data = defaults;
            save();
            return defaults;
        }

        try (Reader reader = Files.newBufferedReader(path)) {
            Data loaded = GSON.fromJson(reader, Data.class);
            // Gson yields null for an empty file, which is treated like a file of defaults.
            if (loaded == null) loaded = new Data();
            sanitize(loaded);
            data = loaded;
            save(); // rewrites missing fields and canonical formatting
            return loaded;
        } catch (Throwable e) {
            LOGGER.warn("Failed to load Existence compat config from {} (using defaults)", path, e);
            Data defaults = new Data();
            data = defaults;
            return defaults;
        }
    }

    private static void sanitize(Data cfg) {
        // Zero or negative intervals become 1; for example, 0 becomes 1 and -5 becomes 1, while 80
        // is kept.
        cfg.ghostCheckIntervalTicks = atLeastOne(cfg.ghostCheckIntervalTicks);
        cfg.diaryCheckIntervalTicks = atLeastOne(cfg.diaryCheckIntervalTicks);
        cfg.realRevealCheckIntervalTicks = atLeastOne(cfg.realRevealCheckIntervalTicks);
        cfg.relicCheckIntervalTicks = atLeastOne(cfg.relicCheckIntervalTicks);
        cfg.recorderCheckIntervalTicks = atLeastOne(cfg.recorderCheckIntervalTicks);

        // Chances are clamped to 0–100; for example, 150 becomes 100 and -3 becomes 0.
        cfg.ghostSpawnChancePercent = clampPercent(cfg.ghostSpawnChancePercent);
        cfg.diarySpawnChancePercent = clampPercent(cfg.diarySpawnChancePercent);
        cfg.realRevealChancePercent = clampPercent(cfg.realRevealChancePercent);
        cfg.relicSpawnChancePercent = clampPercent(cfg.relicSpawnChancePercent);
        cfg.recorderSpawnChancePercent = clampPercent(cfg.recorderSpawnChancePercent);
    }

    private static int atLeastOne(int value) {
        return Math.max(1, value);
    }

    private static int clampPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }

    private static Path getConfigPath() {
        return PseConfigPaths.resolveInModConfigDir(FILE_NAME, "plaguedsuneclipse.existence.json", "plaguedsuneclipse.existencealone.json");
    }
}
