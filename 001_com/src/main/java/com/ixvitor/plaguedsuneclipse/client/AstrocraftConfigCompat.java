package com.ixvitor.plaguedsuneclipse.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Optional integration helper for Astrocraft.
 *
 * Reads and writes the diameterScale value in the raw config file on disk: <config>/astrocraft.json.
 */
@Environment(EnvType.CLIENT)
public final class AstrocraftConfigCompat {
    private static final long REFRESH_NANOS = 2_000_000_000L; // 2 seconds
    private static volatile long lastReadNanos = 0L;
    private static volatile Integer cachedRawDiameterScale = null;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private AstrocraftConfigCompat() {}

    /**
     * Reads the raw Astrocraft diameterScale baseline (as configured in astrocraft.json).
     *
     * Cached for two seconds so the file isn't read on every call.
     */
    public static int getRawDiameterScaleOr(int fallback) {
        long now = System.nanoTime();
        Integer cached = cachedRawDiameterScale;
        if (cached != null && (now - lastReadNanos) < REFRESH_NANOS) {
            return cached;
        }

        int read = readDiameterScaleFromConfigFile(fallback);
        cachedRawDiameterScale = read;
        lastReadNanos = now;
        return read;
    }

    /**
     * Reads the value directly from the file, bypassing the cache.
     */
    public static int readRawDiameterScaleFromConfigFileOr(int fallback) {
        int read = readDiameterScaleFromConfigFile(fallback);
        if (read > 0 && read < 100_000) {
            return read;
        }
        return fallback;
    }

    /**
     * Writes diameterScale to Astrocraft's config file (astrocraft.json) and updates the cache.
     */
    public static boolean writeDiameterScaleToConfigFile(int desired) {
        if (desired <= 0 || desired >= 100_000) return false;
        try {
            Path configPath = FabricLoader.getInstance().getConfigDir().resolve("astrocraft.json");
            JsonObject obj = new JsonObject();

            if (Files.isRegularFile(configPath)) {
                try (BufferedReader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                    JsonElement root = JsonParser.parseReader(reader);
                    if (root != null && root.isJsonObject()) {
                        obj = root.getAsJsonObject();
                    }
                } catch (Throwable ignored) {
                    // If parsing fails, start from an empty object.
                    obj = new JsonObject();
                }
            } else {
                // Ensure parent exists.
                try { Files.createDirectories(configPath.getParent()); } catch (Throwable ignored) {}
            }

            obj.addProperty("diameterScale", desired);
            try (BufferedWriter writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                GSON.toJson(obj, writer);
            }

            cachedRawDiameterScale = desired;
            lastReadNanos = System.nanoTime();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Updates the in-memory cache only, without writing to disk.
     */
    public static void overrideCachedRawDiameterScale(int desired) {
        if (desired <= 0 || desired >= 100_000) return;
        cachedRawDiameterScale = desired;
        lastReadNanos = System.nanoTime();
    }

    private static int readDiameterScaleFromConfigFile(int fallback) {
        try {
            Path configPath = FabricLoader.getInstance().getConfigDir().resolve("astrocraft.json");
            if (!Files.isRegularFile(configPath)) return fallback;

            try (BufferedReader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(reader);
                if (root == null || !root.isJsonObject()) return fallback;
                JsonObject obj = root.getAsJsonObject();
                JsonElement e = obj.get("diameterScale");
                if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return fallback;
                int v = e.getAsInt();
                if (v <= 0 || v >= 100_000) return fallback;
                return v;
            }
        } catch (Throwable ignored) {
            return fallback;
        }
    }
}
