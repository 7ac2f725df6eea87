/*
 * Reads and writes the integer diameterScale key in astrocraft.json, which lives in the Fabric
 * config directory. Values are accepted only in the range 1..99,999. getRawDiameterScaleOr keeps a
 * two-second cache in two volatile fields. The write and override methods refresh that cache
 * directly, so a later cached read returns the new value without rereading the file. Writes merge
 * into the existing JSON object, so other keys in the file are kept.
 */
package com.ixvitor.plaguedsuneclipse.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class AstrocraftConfigCompat {

    /**
     * The cache lifetime is two seconds, expressed in nanoseconds to match System.nanoTime.
     */
    private static final long REFRESH_NANOS = 2_000_000_000L;

    private static volatile long lastReadNanos;
    /**
     * This can hold -1 when the file had no valid value, so a missing file is not reread on every
     * call. The two fields are updated separately without a lock.
     */
    private static volatile Integer cachedRawDiameterScale;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private AstrocraftConfigCompat() {
    }

    public static int getRawDiameterScaleOr(int fallback) {
        long now = System.nanoTime();
        Integer c = cachedRawDiameterScale;
        // A cached -1 still counts as fresh and yields the caller's fallback until the window
        // expires.
        if (c != null && (now - lastReadNanos) < REFRESH_NANOS) {
            return c > 0 ? c : fallback;
        }

        // This passes -1 instead of the caller's fallback, so the cache stores one
        // caller-independent sentinel. Callers with different fallbacks can then share it.
        // Example: a file value of 0 is cached as -1, and a call with 7 returns 7.
        int v = readDiameterScaleFromConfigFile(-1);
        cachedRawDiameterScale = v;
        lastReadNanos = now;
        return v > 0 ? v : fallback;
    }

    /**
     * Uncached raw read of {@code diameterScale} from astrocraft.json; returns the
     * fallback when the value is missing or out of range.
     */
    public static int readRawDiameterScaleFromConfigFileOr(int fallback) {
        int v = readDiameterScaleFromConfigFile(fallback);
        // Any result outside 1..99,999 yields the fallback, including a fallback that is itself
        // outside the range.
        if (v <= 0 || v >= 100_000) {
            return fallback;
        }
        return v;
    }

    /**
     * Persist the given diameter scale value to Astrocraft's on-disk config file
     * (astrocraft.json), keeping any other properties already in the file.
     *
     * @return true if the write succeeded and the cache was updated
     */
    public static boolean writeDiameterScaleToConfigFile(int desired) {
        // This is the same range the reader accepts, so a written value can always be read back.
        if (desired <= 0 || desired >= 100_000) {
            return false;
        }

        try {
            Path configPath = FabricLoader.getInstance()
                    .getConfigDir()
                    .resolve("astrocraft.json");
            // Other keys are preserved by starting from the parsed file. An unreadable or
            // non-object file becomes an empty object, so its old content is replaced.
            JsonObject root = readExistingConfig(configPath);
            ensureParentDirectory(configPath);
            root.addProperty("diameterScale", desired);
            // Opening the writer truncates the file, and the whole object is rewritten
            // pretty-printed.
            try (BufferedWriter writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (Exception ignored) {
            // On any I/O or JSON failure the cache is left unchanged.
            return false;
        }

        cachedRawDiameterScale = desired;
        lastReadNanos = System.nanoTime();
        return true;
    }

    /**
     * Ensure that {@code diameterScale} is present in {@code astrocraft.json}; writes the
     * provided value only when the current file content is missing or out-of-range.
     *
     * @return true only if a file write occurred and succeeded
     */
    public static boolean ensureDefaultDiameterScale(int defaultScale) {
        if (defaultScale <= 0 || defaultScale >= 100_000) {
            return false;
        }
        try {
            // This is an uncached read, so a stale cache cannot hide a file that was edited in the
            // last two seconds.
            int current = readRawDiameterScaleFromConfigFileOr(-1);
            if (current > 0 && current < 100_000) {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }
        return writeDiameterScaleToConfigFile(defaultScale);
    }

    /**
     * In-memory override of the cached value without touching the config file.
     */
    public static void overrideCachedRawDiameterScale(int desired) {
        if (desired <= 0 || desired >= 100_000) {
            return;
        }
        // The override lasts only until the two-second window passes. After that,
        // getRawDiameterScaleOr reads the file again.
        cachedRawDiameterScale = desired;
        lastReadNanos = System.nanoTime();
    }

    /**
     * This returns the fallback for a missing file, a non-object root, a missing or non-numeric
     * key, an out-of-range number, or any exception such as malformed JSON.
     */
    private static int readDiameterScaleFromConfigFile(int fallback) {
        try {
            Path configPath = FabricLoader.getInstance()
                    .getConfigDir()
                    .resolve("astrocraft.json");

            if (!Files.isRegularFile(configPath)) {
                return fallback;
            }

            try (BufferedReader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(reader);
                if (parsed == null || !parsed.isJsonObject()) {
                    return fallback;
                }

                JsonObject root = parsed.getAsJsonObject();
                JsonElement el = root.get("diameterScale");
                if (el == null || !el.isJsonPrimitive()) {
                    return fallback;
                }
                JsonPrimitive prim = el.getAsJsonPrimitive();
                if (!prim.isNumber()) {
                    return fallback;
                }
                int v = prim.getAsInt();
                if (v <= 0 || v >= 100_000) {
                    return fallback;
                }
                return v;
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    /**
     * This returns a mutable root for merging and never throws. Parse failures give an empty
     * object.
     */
    private static JsonObject readExistingConfig(Path path) {
        if (!Files.isRegularFile(path)) {
            return new JsonObject();
        }
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (parsed != null && parsed.isJsonObject()) {
                return parsed.getAsJsonObject();
            }
        } catch (Exception ignored) {
        }
        return new JsonObject();
    }

    /**
     * Failures are swallowed here. If the directory is still missing, the writer in
     * writeDiameterScaleToConfigFile throws and that method returns false.
     */
    private static void ensureParentDirectory(Path path) {
        try {
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
        } catch (Exception ignored) {
        }
    }
}
