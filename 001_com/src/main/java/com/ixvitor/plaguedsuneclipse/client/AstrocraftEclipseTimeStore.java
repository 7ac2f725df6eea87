package com.ixvitor.plaguedsuneclipse.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class AstrocraftEclipseTimeStore {
    private AstrocraftEclipseTimeStore() {}

    private static final Logger LOGGER =
        LoggerFactory.getLogger("PlaguedSunEclipse/AstrocraftEclipseTimeStore");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final String FILE_NAME = "plaguedsuneclipse.astrocraft.eclipses.json";

    private static final String DEFAULTS_RESOURCE = "/plaguedsuneclipse/astrocraft_eclipse_defaults.json";

    @Environment(EnvType.CLIENT)
    public record Entry(double planetTime, double strength01) {}

    @Environment(EnvType.CLIENT)
    private static final class StoreData {
        List<Entry> solar = new ArrayList<>();
        List<Entry> lunar = new ArrayList<>();
    }

    private static volatile boolean loaded;
    private static volatile StoreData data;

    // Bulk operation support: to avoid many disk writes.
    // When batchDepth > 0, we keep changes in-memory and write once when batchDepth returns to 0.
    private static int batchDepth;
    private static boolean dirty;

    public static void ensureLoaded() {
        if (loaded) return;
        synchronized (AstrocraftEclipseTimeStore.class) {
            if (loaded) return;

            StoreData merged = new StoreData();

            // Bundled defaults
            try {
                StoreData defaults = loadDefaultsResource();
                if (defaults != null) {
                    merged.solar.addAll(defaults.solar);
                    merged.lunar.addAll(defaults.lunar);
                }
            } catch (Throwable t) {
                LOGGER.debug("Failed reading defaults resource", t);
            }

            // User-local successes
            try {
                StoreData user = loadUserFile();
                if (user != null) {
                    merged.solar.addAll(user.solar);
                    merged.lunar.addAll(user.lunar);
                }
            } catch (Throwable t) {
                LOGGER.debug("Failed reading user eclipse store", t);
            }

            merged.solar = normalize(merged.solar);
            merged.lunar = normalize(merged.lunar);
            data = merged;
            loaded = true;
        }
    }

    /**
     * Starts a batch write window. Prefer using try/finally around bulk updates.
     */
    public static void beginBatch() {
        ensureLoaded();
        synchronized (AstrocraftEclipseTimeStore.class) {
            batchDepth++;
        }
    }

    /**
     * Ends a batch write window and flushes if this was the outermost batch.
     */
    public static void endBatch() {
        synchronized (AstrocraftEclipseTimeStore.class) {
            if (batchDepth > 0) batchDepth--;
            if (batchDepth != 0) return;
            if (!dirty) return;

            StoreData d = data;
            if (d == null) {
                dirty = false;
                return;
            }
            d.solar = normalize(d.solar);
            d.lunar = normalize(d.lunar);
            saveUserFile(d);
            dirty = false;
        }
    }

    public static @Nullable Double pickCandidateTime(AstrocraftEclipseFinder.Kind kind, double threshold01) {
        List<Double> times = pickCandidateTimes(kind, threshold01, 1);
        return times == null || times.isEmpty() ? null : times.get(0);
    }

    /**
     * Returns candidate planetTimes ordered best-first (highest 0..1 strength first), filtered by threshold.
     */
    public static List<Double> pickCandidateTimes(AstrocraftEclipseFinder.Kind kind, double threshold01, int maxCandidates) {
        ensureLoaded();
        StoreData d = data;
        if (d == null) return List.of();

        List<Entry> list = kind == AstrocraftEclipseFinder.Kind.SOLAR ? d.solar : d.lunar;
        if (list == null || list.isEmpty()) return List.of();

        int limit = Math.max(1, Math.min(32, maxCandidates));
        List<Double> out = new ArrayList<>(Math.min(limit, list.size()));
        for (Entry e : list) {
            if (e == null) continue;
            if (!Double.isFinite(e.planetTime) || !Double.isFinite(e.strength01)) continue;
            if (!((e.strength01 + 1.0e-12) >= threshold01)) continue;
            out.add(e.planetTime);
            if (out.size() >= limit) break;
        }
        return out;
    }

    public static void recordSuccess(AstrocraftEclipseFinder.Kind kind, double planetTime, double strength01) {
        ensureLoaded();
        if (!Double.isFinite(planetTime) || !Double.isFinite(strength01)) return;

        synchronized (AstrocraftEclipseTimeStore.class) {
            StoreData d = data;
            if (d == null) {
                d = new StoreData();
                data = d;
            }

            List<Entry> list = kind == AstrocraftEclipseFinder.Kind.SOLAR ? d.solar : d.lunar;
            if (list == null) {
                list = new ArrayList<>();
                if (kind == AstrocraftEclipseFinder.Kind.SOLAR) d.solar = list;
                else d.lunar = list;
            }

            // Avoid duplicates; planetTime is continuous-ish but exact repeats can happen.
            list.removeIf(e -> e != null && Double.isFinite(e.planetTime) && (Math.abs(e.planetTime - planetTime) < 1.0e-9));

            list.add(new Entry(planetTime, clamp01(strength01)));

            // While a batch is open, defer disk IO until endBatch().
            if (batchDepth > 0) {
                dirty = true;
                return;
            }

            // Normalize and persist immediately for single-entry updates.
            if (kind == AstrocraftEclipseFinder.Kind.SOLAR) d.solar = normalize(d.solar);
            else d.lunar = normalize(d.lunar);

            saveUserFile(d);
        }
    }

    /**
     * Removes a specific cached planetTime entry (e.g. stale time that no longer produces an eclipse).
     */
    public static void invalidate(AstrocraftEclipseFinder.Kind kind, double planetTime) {
        ensureLoaded();
        if (!Double.isFinite(planetTime)) return;

        synchronized (AstrocraftEclipseTimeStore.class) {
            StoreData d = data;
            if (d == null) return;

            List<Entry> list = kind == AstrocraftEclipseFinder.Kind.SOLAR ? d.solar : d.lunar;
            if (list == null || list.isEmpty()) return;

            boolean removed = list.removeIf(e -> e != null
                && Double.isFinite(e.planetTime)
                && (Math.abs(e.planetTime - planetTime) < 1.0e-9));

            if (!removed) return;

            if (batchDepth > 0) {
                dirty = true;
                return;
            }

            // Normalize and persist immediately for single-entry updates.
            if (kind == AstrocraftEclipseFinder.Kind.SOLAR) d.solar = normalize(d.solar);
            else d.lunar = normalize(d.lunar);

            saveUserFile(d);
        }
    }

    private static @Nullable StoreData loadDefaultsResource() {
        InputStream is = AstrocraftEclipseTimeStore.class.getResourceAsStream(DEFAULTS_RESOURCE);
        if (is == null) return null;
        try (Reader r = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            return parseStoreJson(r);
        } catch (Throwable t) {
            return null;
        }
    }

    private static @Nullable StoreData loadUserFile() {
        Path path = getUserPath();
        if (!Files.isRegularFile(path)) return null;
        try (Reader r = Files.newBufferedReader(path)) {
            return parseStoreJson(r);
        } catch (Throwable t) {
            return null;
        }
    }

    private static @Nullable StoreData parseStoreJson(Reader reader) {
        try {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            StoreData out = new StoreData();
            if (root.has("solar")) out.solar = readList(root, "solar");
            if (root.has("lunar")) out.lunar = readList(root, "lunar");
            out.solar = normalize(out.solar);
            out.lunar = normalize(out.lunar);
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    private static List<Entry> readList(JsonObject root, String key) {
        try {
            JsonArray arr = root.getAsJsonArray(key);
            if (arr == null) return new ArrayList<>();
            List<Entry> list = new ArrayList<>();
            for (JsonElement el : arr) {
                if (el == null || !el.isJsonObject()) continue;
                JsonObject obj = el.getAsJsonObject();
                double t = obj.has("planetTime") ? obj.get("planetTime").getAsDouble() : Double.NaN;
                double s = obj.has("strength01") ? obj.get("strength01").getAsDouble() : Double.NaN;
                if (!Double.isFinite(t) || !Double.isFinite(s)) continue;
                list.add(new Entry(t, clamp01(s)));
            }
            return list;
        } catch (Throwable ignored) {
            return new ArrayList<>();
        }
    }

    private static void saveUserFile(StoreData d) {
        Path path = getUserPath();
        try {
            Files.createDirectories(path.getParent());

            JsonObject root = new JsonObject();
            root.add("solar", GSON.toJsonTree(d.solar));
            root.add("lunar", GSON.toJsonTree(d.lunar));

            try (Writer w = Files.newBufferedWriter(path)) {
                GSON.toJson(root, w);
            }
        } catch (Throwable t) {
            LOGGER.debug("Failed saving eclipse store to {}", path, t);
        }
    }

    private static Path getUserPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    private static List<Entry> normalize(List<Entry> in) {
        if (in == null || in.isEmpty()) return new ArrayList<>();
        List<Entry> out = new ArrayList<>();
        for (Entry e : in) {
            if (e == null) continue;
            if (!Double.isFinite(e.planetTime) || !Double.isFinite(e.strength01)) continue;
            double s = clamp01(e.strength01);
            // Remove clear non-eclipses (<= 0). Keep partials.
            if (!(s > 0.0)) continue;
            out.add(new Entry(e.planetTime, s));
        }

        out.sort(Comparator.comparingDouble(e -> e.planetTime));
        List<Entry> deduped = new ArrayList<>();
        Entry last = null;
        for (Entry e : out) {
            if (last == null || Math.abs(e.planetTime - last.planetTime) >= 1.0e-9) {
                deduped.add(e);
                last = e;
            } else {
                // Prefer higher strength among duplicates.
                Entry prev = deduped.get(deduped.size() - 1);
                if (e.strength01 > prev.strength01) {
                    deduped.set(deduped.size() - 1, e);
                    last = e;
                }
            }
        }

        // Order best-first by strength.
        deduped.sort((a, b) -> Double.compare(b.strength01, a.strength01));
        return deduped;
    }

    private static double clamp01(double v) {
        if (!Double.isFinite(v)) return 0.0;
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }
}
