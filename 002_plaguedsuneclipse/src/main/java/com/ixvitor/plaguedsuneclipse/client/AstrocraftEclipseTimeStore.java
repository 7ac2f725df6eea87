/*
 * Loads, merges, queries and saves recorded eclipse times, grouped into profiles keyed by the live
 * diameter scale and two client flags, each profile holding solar and lunar lists that are kept
 * de-duplicated and sorted strongest first. ensureLoaded runs once behind the class lock, and most
 * public methods call it before touching the shared static RootData. Each stored time is tied to
 * an epoch in planet-years. Times are moved into the current world by adding the difference
 * between the current epoch and the entry's or store's epoch. The current epoch comes from the
 * astrocraft mod by reflection or is derived from world ticks, and a cached strength-search
 * calibration stands in when no epoch is available. Changes are written at once unless they happen
 * between beginBatch and endBatch; inside a batch they only set a dirty flag and are flushed when
 * the outermost batch ends.
 */
package com.ixvitor.plaguedsuneclipse.client;

import com.ixvitor.plaguedsuneclipse.client.config.PseClientConfig;
import com.ixvitor.plaguedsuneclipse.config.PseConfigPaths;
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
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores Astrocraft-like planet times (planet years) that produce high-strength eclipses.
 *
 * <p>We keep two sources:
 * - Defaults shipped in the jar: /plaguedsuneclipse/astrocraft_eclipse_defaults.json
 * - User-discovered eclipses persisted to astrocraft.eclipses.json in the mod config directory
 */
@Environment(EnvType.CLIENT)
public final class AstrocraftEclipseTimeStore {
    private AstrocraftEclipseTimeStore() {}

    /**
     * One recorded eclipse. planetTime and strength01 are always present, and planetTimeEpochYears
     * is the epoch the time was measured against. When it is null, the translation and offset
     * helpers use the store-wide epoch in its place. The phase readings are filled on record only
     * for SOLAR kinds, or read back from file.
     */
    @Environment(EnvType.CLIENT)
    public record Entry(
        double planetTime,
        double strength01,
        @Nullable Double moonPhaseSeparationDegrees,
        @Nullable Double moonPhaseRawDegrees,
        @Nullable Integer solarNewMoonCenterDegrees,
        @Nullable Double planetTimeEpochYears
    ) {
        /**
         * Builds an entry with no phase data and no epoch, so it falls back to the store epoch
         * whenever an epoch is needed.
         */
        public static Entry simple(double planetTime, double strength01) {
            return new Entry(planetTime, strength01, null, null, null, null);
        }

        /**
         * Same as above, but the entry carries its own epoch, which then takes precedence over the
         * store epoch in translation and de-duplication.
         */
        public static Entry simple(double planetTime, double strength01, @Nullable Double planetTimeEpochYears) {
            return new Entry(planetTime, strength01, null, null, null, planetTimeEpochYears);
        }

        @Nullable
        public Double moonPhaseSeparationDegrees() {
            return moonPhaseSeparationDegrees;
        }

        @Nullable
        public Double moonPhaseRawDegrees() {
            return moonPhaseRawDegrees;
        }

        @Nullable
        public Integer solarNewMoonCenterDegrees() {
            return solarNewMoonCenterDegrees;
        }

        @Nullable
        public Double planetTimeEpochYears() {
            return planetTimeEpochYears;
        }
    }

    /**
     * Settings that separate eclipse profiles. Lookups go through key(), so results recorded under
     * one combination are only returned for exactly the same combination.
     */
    @Environment(EnvType.CLIENT)
    public record ProfileMeta(int diameterScale, boolean moonDeScaling, boolean sizeSyncEnabled) {
        public String key() {
            // Example: diameterScale 4, moonDeScaling true, sizeSyncEnabled false gives
            // "diameterScale=4;moonDeScaling=1;sizeSync=0".
            return "diameterScale=" + diameterScale + ";moonDeScaling=" + (moonDeScaling ? 1 : 0) + ";sizeSync=" + (sizeSyncEnabled ? 1 : 0);
        }
    }

    /**
     * Exposes the same meta that ensureCurrentProfile uses, so callers can pass it to
     * pickCandidateTimesForMeta or recordSuccessForMeta later; it does not load the store.
     */
    public static ProfileMeta getCurrentRuntimeMeta(@Nullable class_310 client) {
        return getRuntimeMeta(client);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/AstrocraftEclipseTimeStore");
    /**
     * Pretty printing keeps the user file readable; the same instance also turns Entry records
     * into JSON trees in saveUserFile.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Two entries closer than this in their de-dupe key (offset from epoch, or raw planet time)
     * count as the same eclipse. For example, 10.00000 and 10.00009 merge, but 10.00000 and
     * 10.00011 do not.
     */
    private static final double DEDUP_EPS_YEARS = 1.0e-4;

    private static final String FILE_NAME = "astrocraft.eclipses.json";
    private static final String DEFAULTS_RESOURCE = "/plaguedsuneclipse/astrocraft_eclipse_defaults.json";

    /**
     * Written last in ensureLoaded, after data, so a thread that reads true through this volatile
     * also sees the assigned store.
     */
    private static volatile boolean loaded;
    /** The user store exists but could not be read: it is left as it is and never overwritten. */
    private static volatile boolean userFileUnreadable;

    /**
     * One profile bucket: the meta it was created for, plus solar and lunar lists. normalize
     * replaces these lists rather than editing them in place.
     */
    @Environment(EnvType.CLIENT)
    private static final class ProfileData {
        ProfileMeta meta;
        List<Entry> solar = new ArrayList<>();
        List<Entry> lunar = new ArrayList<>();
    }

    @Environment(EnvType.CLIENT)
    private static final class RootData {
        /**
         * Parsed from the file when present; saveUserFile writes 3 regardless of this value.
         */
        int version = 2;
        /**
         * Store-wide epoch in planet-years; entries without their own epoch are measured against
         * it. It stays null until read from a file or set by tryAnchorEpochToCurrentWorld,
         * ensureEpochInitialized or calibration.
         */
        @Nullable Double planetTimeEpochYears;
        /**
         * Keyed by ProfileMeta.key(). LinkedHashMap keeps insertion order, so profiles are written
         * back in the order they were first seen.
         */
        Map<String, ProfileData> profiles = new LinkedHashMap<>();
        // Legacy flat (migrated into current profile)
        List<Entry> legacySolar = new ArrayList<>();
        /**
         * Both legacy lists are filled from top-level solar and lunar arrays and emptied into the
         * profile that ensureCurrentProfile returns. saveUserFile never writes them.
         */
        List<Entry> legacyLunar = new ArrayList<>();
    }

    /**
     * Shared in-memory store assigned by ensureLoaded. The record, invalidate and batch methods
     * change it while holding the class lock.
     */
    private static volatile RootData data;

    /**
     * Nesting count for beginBatch/endBatch plus the unsaved-changes flag; the batch and record
     * methods read and write both under the class lock.
     */
    private static int batchDepth;
    private static boolean dirty;

    /**
     * Cache key for computeDeltaYears: the identity hash of field_1687 and the store epoch that
     * the cached delta was computed for.
     */
    private static volatile int cachedWorldIdentity;
    private static volatile Double cachedStoreEpochYears;
    private static volatile double cachedDeltaYears;
    /**
     * How the last delta was obtained. NONE means no mapping was found, and its 0.0 is never
     * reused from the cache. EPOCH_INFERRED comes from the world's epoch, CALIBRATED from the
     * strength search.
     */
    @Environment(EnvType.CLIENT)
    private enum DeltaSource {
        NONE,
        EPOCH_INFERRED,
        CALIBRATED
    }

    /**
     * Written by computeDeltaYears and read right after it by the debug summary and by
     * computeOffsetYearsForCurrentWorldPlanetTime.
     */
    private static volatile DeltaSource cachedDeltaSource = DeltaSource.NONE;

    /**
     * Double-checked load. The unsynchronized check returns quickly after the first call, and the
     * second check under the lock stops a racing thread from loading twice.
     */
    public static void ensureLoaded() {
        if (loaded) return;
        synchronized (AstrocraftEclipseTimeStore.class) {
            if (loaded) return;

            // Checked before reading, so an existing but unparseable file can be told apart from a
            // missing one.
            boolean userFileExists = false;
            try {
                userFileExists = Files.isRegularFile(getUserPath());
            } catch (Throwable ignored) {
            }

            // Defaults are merged first and user entries appended after them. Normalization later
            // sorts and collapses the combined lists, so a user entry within DEDUP_EPS_YEARS of a
            // default keeps only the stronger of the two.
            RootData merged = new RootData();
            RootData defaults = null;

            // 1) Defaults shipped in jar.
            try {
                defaults = loadDefaultsResource();
                if (defaults != null) {
                    mergeInto(merged, defaults);
                }
            } catch (Throwable t) {
                LOGGER.debug("Failed reading defaults resource", t);
            }

            // 2) User discovered entries.
            try {
                RootData user = loadUserFile();
                if (user != null) {
                    mergeInto(merged, user);
                } else if (userFileExists) {
                    // Once set, saveUserFile returns without writing for the rest of the session;
                    // the in-memory store still accepts records.
                    userFileUnreadable = true;
                    LOGGER.warn("Could not read the eclipse store {}; it is left as it is and not saved over", getUserPath());
                }
            } catch (Throwable t) {
                LOGGER.debug("Failed reading user eclipse store", t);
            }

            // The lists concatenated from both sources are re-sorted and collapsed here. Legacy
            // lists stay as they are until ensureCurrentProfile migrates them.
            normalizeAllProfiles(merged);

            // If no user store exists yet, initialize per-profile eclipse stores from the
            // defaults and write them to disk.
            if (!userFileExists && defaults != null) {
                // First start only: no user file exists, and the defaults could be read. The
                // defaults' legacy lists go into a profile under the current runtime key, and
                // every per-profile default bucket is copied as is. Because of putIfAbsent, when
                // the defaults already hold a bucket for the current key, the legacy lists are not
                // added to it.
                try {
                    RootData initial = new RootData();
                    ProfileMeta meta = getRuntimeMeta(null);
                    String key = meta.key();
                    ProfileData p = new ProfileData();
                    p.meta = meta;

                    // Initialize from defaults (legacy lists + any per-profile defaults present).
                    p.solar.addAll(defaults.legacySolar);
                    p.lunar.addAll(defaults.legacyLunar);

                    // If defaults contain per-profile buckets, copy all of them too.
                    for (Map.Entry<String, ProfileData> e : defaults.profiles.entrySet()) {
                        ProfileData dp = e.getValue();
                        if (dp == null) continue;
                        ProfileData target = initial.profiles.computeIfAbsent(e.getKey(), k -> new ProfileData());
                        if (target.meta == null) target.meta = dp.meta;
                        target.solar.addAll(dp.solar);
                        target.lunar.addAll(dp.lunar);
                    }
                    initial.profiles.putIfAbsent(key, p);

                    normalizeAllProfiles(initial);
                    if (!initial.profiles.isEmpty()) {
                        saveUserFile(initial);
                    }
                } catch (Throwable t) {
                    LOGGER.debug("Failed writing initial eclipse store defaults", t);
                }
            }

            // data is published before loaded, so a reader passing the fast check in ensureLoaded
            // does not see the previous null.
            data = merged;
            loaded = true;
        }
    }

    /**
     * Debug summary of the epoch/delta mapping this store uses for
     * planetTime <-> "current world planet time" translation.
     */
    public static String getEpochDebugSummary(@Nullable class_310 client) {
        // Example output: "epoch(store)=100.0, epoch(current)=250.0, deltaYears=150.0,
        // deltaSource=EPOCH_INFERRED". A null store epoch gives deltaYears 0.0 without touching
        // the cache.
        ensureLoaded();
        RootData d = data;
        if (d == null) {
            return "epoch(store)=null, epoch(current)=null, deltaYears=0.0, deltaSource=NONE";
        }

        Double storeEpoch = d.planetTimeEpochYears;
        Double currentEpoch = null;
        try {
            currentEpoch = tryInferCurrentEpochYears(client);
        } catch (Throwable ignored) {
        }

        double delta = 0.0;
        // cachedDeltaSource is read only after this call, so the source it reports belongs to this
        // delta unless another thread computes a delta in between.
        try {
            // Ensure computeDeltaYears has a chance to populate its cache.
            delta = computeDeltaYears(client, d);
        } catch (Throwable ignored) {
        }

        String se = (storeEpoch == null) ? "null" : Double.toString(storeEpoch);
        String ce = (currentEpoch == null) ? "null" : Double.toString(currentEpoch);
        DeltaSource src = cachedDeltaSource;
        return "epoch(store)=" + se
            + ", epoch(current)=" + ce
            + ", deltaYears=" + delta
            + ", deltaSource=" + (src == null ? "NONE" : src.name());
    }

    /**
     * Every beginBatch needs a matching endBatch. While the depth is above zero, record and
     * invalidate calls only mark the store dirty and nothing is written to disk.
     */
    public static void beginBatch() {
        ensureLoaded();
        synchronized (AstrocraftEclipseTimeStore.class) {
            batchDepth++;
        }
    }

    /**
     * An unmatched endBatch keeps the depth at zero rather than going negative, and still flushes
     * if dirty. Example: begin, begin, record, end leaves depth 1 with no write; the next end
     * reaches depth 0, normalizes and saves.
     */
    public static void endBatch() {
        synchronized (AstrocraftEclipseTimeStore.class) {
            if (batchDepth > 0) batchDepth--;
            if (batchDepth != 0) return;
            if (!dirty) return;
            RootData d = data;
            // With no store to save, dirty is cleared so a later endBatch does not try again.
            if (d == null) {
                dirty = false;
                return;
            }
            // Every profile is normalized, not only the touched ones, because records made inside
            // a batch skip the per-profile normalize.
            normalizeAllProfiles(d);
            saveUserFile(d);
            dirty = false;
        }
    }

    /**
     * normalize keeps each list strongest first, so one candidate is the strongest entry that
     * passes the threshold and can be translated to the current world. Null means none did.
     */
    @Nullable
    public static Double pickCandidateTime(@Nullable class_310 client, AstrocraftEclipseFinder.Kind kind, double threshold01) {
        // Deterministic: use the strongest stored candidate (or more precisely, the first in the stored list).
        List<Double> times = pickCandidateTimes(client, kind, threshold01, 1);
        return (times != null && !times.isEmpty()) ? times.get(0) : null;
    }

    /**
     * Passes a null client, so translation falls back to class_310.method_1551().
     */
    @Nullable
    public static Double pickCandidateTime(AstrocraftEclipseFinder.Kind kind, double threshold01) {
        // Backwards-compatible overload (best-effort).
        return pickCandidateTime(null, kind, threshold01);
    }

    /**
     * Returns up to maxCandidates stored eclipse times (in planetTime space) that meet the given threshold.
     * Stored sequence is deterministic: sorted by most powerful first, tie-broken by earlier epoch offset.
     */
    public static List<Double> pickCandidateTimes(
        @Nullable class_310 client,
        AstrocraftEclipseFinder.Kind kind,
        double threshold01,
        int maxCandidates
    ) {
        // Going through ensureCurrentProfile means the first query can migrate legacy lists and
        // write the file.
        ensureLoaded();
        RootData d = data;
        if (d == null) return List.of();

        ProfileData profile = ensureCurrentProfile(d, client);
        if (profile == null) return List.of();

        List<Entry> list = (kind == AstrocraftEclipseFinder.Kind.SOLAR) ? profile.solar : profile.lunar;
        if (list == null || list.isEmpty()) return List.of();

        // maxCandidates is clamped to the range 1..128: 0 or a negative value asks for one, and
        // 500 asks for 128.
        int limit = Math.max(1, Math.min(128, maxCandidates));
        List<Double> out = new ArrayList<>(Math.min(limit, list.size()));

        // Translate store planet-time into the current world's effective planet-time scale.
        for (Entry e : list) {
            if (e == null) continue;
            if (!Double.isFinite(e.planetTime) || !Double.isFinite(e.strength01)) continue;
            // The 1e-12 slack lets a strength equal to the threshold up to rounding still pass,
            // e.g. 0.7999999999999999 against 0.8.
            if (e.strength01 + 1.0e-12 < threshold01) continue;
            // An entry that cannot be translated (no usable epoch anywhere) is skipped and does
            // not count toward the limit, because the limit check counts only added times.
            Double t = translateEntryPlanetTimeToCurrentWorld(client, d, e);
            if (t != null && Double.isFinite(t)) {
                out.add(t);
            }
            if (out.size() >= limit) break;
        }

        return out;
    }

    /**
     * Raw candidate times stored in the eclipse store (not translated to the current world).
     */
    public static List<Double> pickCandidateTimesRaw(
        @Nullable class_310 client,
        AstrocraftEclipseFinder.Kind kind,
        double threshold01,
        int maxCandidates
    ) {
        // Same filtering and order as pickCandidateTimes, but each stored planetTime is returned
        // unchanged, in the epoch of its own entry rather than the current world.
        ensureLoaded();
        RootData d = data;
        if (d == null) return List.of();

        ProfileData profile = ensureCurrentProfile(d, client);
        if (profile == null) return List.of();

        List<Entry> list = (kind == AstrocraftEclipseFinder.Kind.SOLAR) ? profile.solar : profile.lunar;
        if (list == null || list.isEmpty()) return List.of();

        int limit = Math.max(1, Math.min(128, maxCandidates));
        List<Double> out = new ArrayList<>(Math.min(limit, list.size()));
        for (Entry e : list) {
            if (e == null) continue;
            if (!Double.isFinite(e.planetTime) || !Double.isFinite(e.strength01)) continue;
            if (e.strength01 + 1.0e-12 < threshold01) continue;
            out.add(e.planetTime);
            if (out.size() >= limit) break;
        }
        return out;
    }

    /**
     * Store candidate times mapped through a **mirrored** delta mapping.
     *
     * <p>Normal translation uses:
     * worldPlanet = storePlanet + deltaYears
     * storePlanet = worldPlanet - deltaYears
     *
     * This returns times that match the *inverse* mapping:
     * worldPlanet = storePlanet - deltaYears
     */
    public static List<Double> pickCandidateTimesMirrorDelta(
        @Nullable class_310 client,
        AstrocraftEclipseFinder.Kind kind,
        double threshold01,
        int maxCandidates
    ) {
        ensureLoaded();
        RootData d = data;
        if (d == null) return List.of();

        ProfileData profile = ensureCurrentProfile(d, client);
        if (profile == null) return List.of();

        List<Entry> list = (kind == AstrocraftEclipseFinder.Kind.SOLAR) ? profile.solar : profile.lunar;
        if (list == null || list.isEmpty()) return List.of();

        // Unlike translateEntryPlanetTimeToCurrentWorld there is no delta fallback: without a
        // current epoch the whole result is empty.
        class_310 mc = (client != null) ? client : class_310.method_1551();
        Double currentEpoch = null;
        try {
            currentEpoch = tryInferCurrentEpochYears(mc);
        } catch (Throwable ignored) {
        }
        if (currentEpoch == null || !Double.isFinite(currentEpoch)) return List.of();

        int limit = Math.max(1, Math.min(128, maxCandidates));
        List<Double> out = new ArrayList<>(Math.min(limit, list.size()));

        for (Entry e : list) {
            if (e == null) continue;
            if (!Double.isFinite(e.planetTime) || !Double.isFinite(e.strength01)) continue;
            if (e.strength01 + 1.0e-12 < threshold01) continue;

            Double entryEpoch = e.planetTimeEpochYears;
            if (entryEpoch == null || !Double.isFinite(entryEpoch)) entryEpoch = d.planetTimeEpochYears;
            // Entries with neither their own nor a store epoch are dropped.
            if (entryEpoch == null || !Double.isFinite(entryEpoch)) continue;

            // Example: planetTime 105.3 stored at epoch 100.0, current epoch 250.0. delta is
            // 150.0, and the mirrored result is 105.3 − 150.0 = −44.7, where normal translation
            // gives 255.3.
            double delta = currentEpoch - entryEpoch;
            double mirrored = e.planetTime - delta;
            if (!Double.isFinite(mirrored)) continue;
            out.add(mirrored);
            if (out.size() >= limit) break;
        }

        return out;
    }

    /**
     * Returns up to maxCandidates stored times from the profile matching {@code meta},
     * translated to the current world's planet-time.
     */
    public static List<Double> pickCandidateTimesForMeta(
        ProfileMeta meta,
        AstrocraftEclipseFinder.Kind kind,
        double threshold01,
        int maxCandidates
    ) {
        // Looks the profile up by meta.key() without creating it or migrating legacy lists, so an
        // unknown meta yields an empty list and nothing is written.
        ensureLoaded();
        RootData d = data;
        if (d == null || meta == null) return List.of();

        ProfileData profile = null;
        try {
            profile = d.profiles.get(meta.key());
        } catch (Throwable ignored) {
        }
        if (profile == null) return List.of();

        List<Entry> list = (kind == AstrocraftEclipseFinder.Kind.SOLAR) ? profile.solar : profile.lunar;
        if (list == null || list.isEmpty()) return List.of();

        int limit = Math.max(1, Math.min(128, maxCandidates));
        List<Double> out = new ArrayList<>(Math.min(limit, list.size()));
        RootData root = data;
        for (Entry e : list) {
            if (e == null) continue;
            if (!Double.isFinite(e.planetTime) || !Double.isFinite(e.strength01)) continue;
            if (e.strength01 + 1.0e-12 < threshold01) continue;
            // Translation always reads the current epoch through class_310.method_1551(), whatever
            // profile meta was passed.
            Double t = translateEntryPlanetTimeToCurrentWorld(class_310.method_1551(), root, e);
            if (t != null && Double.isFinite(t)) {
                out.add(t);
            }
            if (out.size() >= limit) break;
        }
        return out;
    }

    /**
     * Maps one stored time into the current world. With an entry or store epoch and a current
     * epoch, the result is planetTime + (current − entry epoch), e.g. 105.3 + (250.0 − 100.0) =
     * 255.3. Without a current epoch it adds computeDeltaYears, which may be calibrated or 0.0,
     * and returns null when the store epoch is absent or the result is not finite.
     */
    @Nullable
    private static Double translateEntryPlanetTimeToCurrentWorld(@Nullable class_310 client, @Nullable RootData root, @Nullable Entry e) {
        if (root == null || e == null) return null;
        if (!Double.isFinite(e.planetTime)) return null;

        Double entryEpoch = e.planetTimeEpochYears;
        if (entryEpoch == null || !Double.isFinite(entryEpoch)) {
            entryEpoch = root.planetTimeEpochYears;
        }

        class_310 mc = client != null ? client : class_310.method_1551();
        Double currentEpoch = null;
        try {
            currentEpoch = tryInferCurrentEpochYears(mc);
        } catch (Throwable ignored) {
        }

        // Epoch-aware translation:
        // worldPlanetTime = storePlanetTime + (currentWorldEpochYears - entryEpochYears)
        if (entryEpoch != null && Double.isFinite(entryEpoch) && currentEpoch != null && Double.isFinite(currentEpoch)) {
            double delta = currentEpoch - entryEpoch;
            double t = e.planetTime + delta;
            return Double.isFinite(t) ? t : null;
        }

        // Fallback: use cached/old delta semantics.
        if (root.planetTimeEpochYears == null || !Double.isFinite(root.planetTimeEpochYears)) return null;
        double delta = computeDeltaYears(mc, root);
        double t = e.planetTime + delta;
        return Double.isFinite(t) ? t : null;
    }

    /**
     * A stable offset key (planet-years since the entry's epoch) that represents an eclipse candidate.
     * This is intended to be robust against planetTime <-> epochYears alignment changes.
     */
    private static double entryOffsetYears(@Nullable RootData root, @Nullable Entry e) {
        // Example: planetTime 105.3 with epoch 100.0 gives 5.3; with no epoch on the entry or the
        // store it returns 105.3. A null entry or a non-finite time gives NaN, which fails every
        // comparison.
        if (e == null || !Double.isFinite(e.planetTime)) return Double.NaN;
        Double epoch = e.planetTimeEpochYears;
        if (epoch == null || !Double.isFinite(epoch)) {
            epoch = (root == null) ? null : root.planetTimeEpochYears;
        }
        if (epoch != null && Double.isFinite(epoch)) {
            return e.planetTime - epoch;
        }
        // Legacy fallback: raw planetTime.
        return e.planetTime;
    }

    /**
     * Converts a current-world time into the same offset space as entryOffsetYears. With a current
     * epoch E the result is time − E. Otherwise it maps back to store time with the delta and
     * subtracts the store epoch, e.g. 255.3 − 150.0 − 100.0 = 5.3. NaN means callers can only
     * match on raw store time.
     */
    private static double computeOffsetYearsForCurrentWorldPlanetTime(@Nullable class_310 client, @Nullable RootData root, double currentWorldPlanetTime) {
        if (!Double.isFinite(currentWorldPlanetTime)) return Double.NaN;
        class_310 mc = client != null ? client : class_310.method_1551();

        // Prefer epoch-inferred mapping when current world's epoch can be determined.
        try {
            Double currentEpoch = tryInferCurrentEpochYears(mc);
            if (currentEpoch != null && Double.isFinite(currentEpoch)) {
                return currentWorldPlanetTime - currentEpoch;
            }
        } catch (Throwable ignored) {
        }
        if (root == null || root.planetTimeEpochYears == null || !Double.isFinite(root.planetTimeEpochYears)) {
            return Double.NaN;
        }
        // Only derive an offset when we're confident about the delta mapping.
        // Without this, fallback delta=0 would make different world epochs look identical.
        double delta = computeDeltaYears(mc, root);
        // cachedDeltaSource was just updated by the computeDeltaYears call above, so this reads
        // that call's outcome.
        if (cachedDeltaSource == DeltaSource.NONE) {
            return Double.NaN;
        }
        double storePlanetTime = currentWorldPlanetTime - delta;
        return storePlanetTime - root.planetTimeEpochYears;
    }

    public static List<Double> pickCandidateTimes(AstrocraftEclipseFinder.Kind kind, double threshold01, int maxCandidates) {
        return pickCandidateTimes(null, kind, threshold01, maxCandidates);
    }

    /**
     * Records or replaces an eclipse at a current-world planet time in the runtime profile,
     * ignoring non-finite time or strength. Phase data is gathered before taking the class lock;
     * the store update, de-dupe and save run under it.
     */
    public static void recordSuccess(@Nullable class_310 client, AstrocraftEclipseFinder.Kind kind, double planetTime, double strength01) {
        ensureLoaded();
        if (!Double.isFinite(planetTime) || !Double.isFinite(strength01)) return;

        // Store phase diagnostics for solar entries.
        boolean inBatch;
        synchronized (AstrocraftEclipseTimeStore.class) {
            // Batch state is sampled here only to choose the phase fallback; the save decision
            // below re-reads batchDepth under the lock.
            inBatch = (batchDepth > 0);
        }
        Double phaseSepDeg = null;
        Double phaseRawDeg = null;
        Integer newMoonCenterDeg = null;
        if (kind == AstrocraftEclipseFinder.Kind.SOLAR) {
            try {
                AstrocraftEclipseFinder.MoonPhaseResult phase = AstrocraftEclipseFinder.getMoonPhase(false);
                // In batch mode, fall back to a phase computed at the requested planetTime.
                if ((phase == null || !phase.ok()) && inBatch) {
                    phase = AstrocraftEclipseFinder.getMoonPhaseAtPlanetTime(planetTime);
                }
                if (phase != null && phase.ok()) {
                    double sep = phase.separationDegrees();
                    if (Double.isFinite(sep)) phaseSepDeg = sep;
                    double raw = phase.rawPhaseDegrees();
                    if (Double.isFinite(raw)) phaseRawDeg = raw;
                    Integer c = phase.solarNewMoonCenterDegrees();
                    // Only 0 and 180 are kept as new-moon centres, matching what readList accepts;
                    // any other value is stored as null.
                    if (c != null && (c == 0 || c == 180)) newMoonCenterDeg = c;
                }
            } catch (Throwable ignored) {
            }
        }

        synchronized (AstrocraftEclipseTimeStore.class) {
            RootData d = data;
            // If data is still null, a new empty root is created and published so the record has
            // somewhere to go.
            if (d == null) {
                d = new RootData();
                data = d;
            }

            // Epoch-aware storage: keep the store anchored to the epoch where these entries came from.
            // We compute a per-entry planetTimeEpochYears guess (world epoch at recording moment) and
            // allow entry de-duplication across epoch shifts by comparing an epoch-invariant "offset"
            // (planet-years since the epoch) instead of raw planetTime.
            // An existing store epoch is never overwritten here.
            tryAnchorEpochToCurrentWorld(client, d);
            // Both steps act only while the store epoch is missing, and both need an inferable
            // current epoch; whichever succeeds first sets the anchor.
            ensureEpochInitialized(client, d);

            // PlanetTime epoch mapping: convert current-world time -> store time.
            // storePlanetTime = worldPlanetTime - deltaYears
            // where deltaYears maps store-space -> current-world space:
            // worldPlanetTime = storePlanetTime + deltaYears
            Double entryEpochYears = null;
            try {
                entryEpochYears = tryInferCurrentEpochYears(client);
            } catch (Throwable ignored) {
            }

            // With a current epoch, the raw world time is stored together with that epoch. Without
            // one, the time is mapped back through computeDeltaYears and tagged with the store
            // epoch, or left untagged if the store has none. Example: delta 150.0 and world time
            // 255.3 give stored time 105.3 with store epoch 100.0.
            double storedPlanetTime = planetTime;
            Double storedEpochYears = entryEpochYears;
            if (storedEpochYears == null || !Double.isFinite(storedEpochYears)) {
                storedPlanetTime = toStorePlanetTime(client, d, planetTime);
                if (d.planetTimeEpochYears != null && Double.isFinite(d.planetTimeEpochYears)) {
                    storedEpochYears = d.planetTimeEpochYears;
                }
            }

            // De-dupe key: epoch-invariant offset (planet-years since epoch).
            double newOffsetYears = Double.NaN;
            // e.g. 105.3 − 100.0 = 5.3. It stays NaN when no epoch is known, which forces de-dupe
            // on raw time.
            if (storedEpochYears != null && Double.isFinite(storedEpochYears) && Double.isFinite(storedPlanetTime)) {
                newOffsetYears = storedPlanetTime - storedEpochYears;
            }

            ProfileData profile = ensureCurrentProfile(d, client);
            // ensureCurrentProfile may migrate legacy lists and save before the new entry is
            // added.
            if (profile == null) return;

            List<Entry> list = (kind == AstrocraftEclipseFinder.Kind.SOLAR) ? profile.solar : profile.lunar;
            if (list == null) {
                list = new ArrayList<>();
                if (kind == AstrocraftEclipseFinder.Kind.SOLAR) profile.solar = list;
                else profile.lunar = list;
            }

            // Prefer epoch-invariant de-dupe when possible; fall back to raw-time de-dupe otherwise.
            // Capture locals for lambda.
            RootData root = d;
            double finalNewOffsetYears = newOffsetYears;
            double finalStoredPlanetTime = storedPlanetTime;
            // Every existing entry within DEDUP_EPS_YEARS of the new one is removed whatever its
            // strength, so the latest record replaces it. Offsets are compared when both sides
            // have one, otherwise raw stored times are.
            list.removeIf(e -> {
                if (e == null || !Double.isFinite(e.planetTime)) return false;
                double eOffset = entryOffsetYears(root, e);
                if (Double.isFinite(finalNewOffsetYears) && Double.isFinite(eOffset)) {
                    return Math.abs(eOffset - finalNewOffsetYears) < DEDUP_EPS_YEARS;
                }
                return Double.isFinite(finalStoredPlanetTime) && Math.abs(e.planetTime - finalStoredPlanetTime) < DEDUP_EPS_YEARS;
            });
            // Strength is clamped to 0..1. A clamped 0 survives here but is dropped by the next
            // normalize.
            list.add(new Entry(storedPlanetTime, clamp01(strength01), phaseSepDeg, phaseRawDeg, newMoonCenterDeg, storedEpochYears));

            // Inside a batch the list is left unsorted; endBatch normalizes every profile before
            // writing.
            if (batchDepth > 0) {
                dirty = true;
                return;
            }

            // Outside a batch, each record re-sorts its profile and rewrites the whole file.
            normalizeProfile(profile);
            saveUserFile(d);
        }
    }

    /**
     * Returns true if an entry exists near the given planetTime for the given kind.
     * Falls back to {@link #DEDUP_EPS_YEARS} when epsilonYears is not a positive finite value.
     */
    public static boolean hasRecordedNear(@Nullable class_310 client, AstrocraftEclipseFinder.Kind kind, double planetTime, double epsilonYears) {
        // Answers whether a near match exists, using the same two keys as invalidate but with a
        // caller-chosen tolerance. It can set the store epoch in memory, and through
        // ensureCurrentProfile or calibration it can still write the file.
        ensureLoaded();
        if (!Double.isFinite(planetTime)) return false;
        // Example: epsilonYears of 0, −1 or NaN all become 1.0e-4.
        if (!Double.isFinite(epsilonYears) || epsilonYears <= 0.0) epsilonYears = DEDUP_EPS_YEARS;

        synchronized (AstrocraftEclipseTimeStore.class) {
            RootData d = data;
            if (d == null) return false;
            tryAnchorEpochToCurrentWorld(client, d);
            ensureEpochInitialized(client, d);

            double targetOffset = computeOffsetYearsForCurrentWorldPlanetTime(client, d, planetTime);
            double storePlanetTime = toStorePlanetTime(client, d, planetTime);
            ProfileData profile = ensureCurrentProfile(d, client);
            if (profile == null) return false;

            List<Entry> list = (kind == AstrocraftEclipseFinder.Kind.SOLAR) ? profile.solar : profile.lunar;
            if (list == null || list.isEmpty()) return false;

            // An entry matches on either key: offset within epsilon, or raw stored time within
            // epsilon of the back-mapped time. The first match ends the scan.
            for (Entry e : list) {
                if (e == null || !Double.isFinite(e.planetTime)) continue;
                if (Double.isFinite(targetOffset)) {
                    double eOffset = entryOffsetYears(d, e);
                    if (Double.isFinite(eOffset) && Math.abs(eOffset - targetOffset) < epsilonYears) {
                        return true;
                    }
                }
                if (Double.isFinite(storePlanetTime) && Math.abs(e.planetTime - storePlanetTime) < epsilonYears) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Like recordSuccess, but writes into the profile for the given meta, created if absent,
     * instead of the runtime profile, and does not migrate legacy lists.
     */
    public static void recordSuccessForMeta(@Nullable ProfileMeta meta, AstrocraftEclipseFinder.Kind kind, double planetTime, double strength01) {
        ensureLoaded();
        if (meta == null) return;
        if (!Double.isFinite(planetTime) || !Double.isFinite(strength01)) return;

        boolean inBatch;
        synchronized (AstrocraftEclipseTimeStore.class) {
            inBatch = (batchDepth > 0);
        }

        Double phaseSepDeg = null;
        Double phaseRawDeg = null;
        Integer newMoonCenterDeg = null;
        if (kind == AstrocraftEclipseFinder.Kind.SOLAR) {
            try {
                AstrocraftEclipseFinder.MoonPhaseResult phase = AstrocraftEclipseFinder.getMoonPhase(false);
                if ((phase == null || !phase.ok()) && inBatch) {
                    phase = AstrocraftEclipseFinder.getMoonPhaseAtPlanetTime(planetTime);
                }
                if (phase != null && phase.ok()) {
                    double sep = phase.separationDegrees();
                    if (Double.isFinite(sep)) phaseSepDeg = sep;
                    double raw = phase.rawPhaseDegrees();
                    if (Double.isFinite(raw)) phaseRawDeg = raw;
                    Integer c = phase.solarNewMoonCenterDegrees();
                    if (c != null && (c == 0 || c == 180)) newMoonCenterDeg = c;
                }
            } catch (Throwable ignored) {
            }
        }

        synchronized (AstrocraftEclipseTimeStore.class) {
            RootData d = data;
            if (d == null) {
                d = new RootData();
                data = d;
            }

            // Epoch-aware storage: keep the store anchored to the epoch where these entries came from.
            // We compute a per-entry planetTimeEpochYears guess (world epoch at recording moment) and
            // allow entry de-duplication across epoch shifts by comparing an epoch-invariant "offset"
            // (planet-years since the epoch) instead of raw planetTime.
            tryAnchorEpochToCurrentWorld(net.minecraft.class_310.method_1551(), d);
            // There is no client argument here, so every epoch and delta step uses
            // class_310.method_1551().
            ensureEpochInitialized(net.minecraft.class_310.method_1551(), d);

            Double entryEpochYears = null;
            try {
                entryEpochYears = tryInferCurrentEpochYears(net.minecraft.class_310.method_1551());
            } catch (Throwable ignored) {
            }

            double storedPlanetTime = planetTime;
            Double storedEpochYears = entryEpochYears;
            if (storedEpochYears == null || !Double.isFinite(storedEpochYears)) {
                storedPlanetTime = toStorePlanetTime(net.minecraft.class_310.method_1551(), d, planetTime);
                if (d.planetTimeEpochYears != null && Double.isFinite(d.planetTimeEpochYears)) {
                    storedEpochYears = d.planetTimeEpochYears;
                }
            }

            double newOffsetYears = Double.NaN;
            if (storedEpochYears != null && Double.isFinite(storedEpochYears) && Double.isFinite(storedPlanetTime)) {
                newOffsetYears = storedPlanetTime - storedEpochYears;
            }

            // Returns null only for a null root or meta, and both were checked above.
            ProfileData profile = ensureProfileForMeta(d, meta);
            if (profile == null) return;

            List<Entry> list = (kind == AstrocraftEclipseFinder.Kind.SOLAR) ? profile.solar : profile.lunar;
            if (list == null) {
                list = new ArrayList<>();
                if (kind == AstrocraftEclipseFinder.Kind.SOLAR) profile.solar = list;
                else profile.lunar = list;
            }

            RootData root = d;
            double finalNewOffsetYears = newOffsetYears;
            double finalStoredPlanetTime = storedPlanetTime;
            list.removeIf(e -> {
                if (e == null || !Double.isFinite(e.planetTime)) return false;
                double eOffset = entryOffsetYears(root, e);
                if (Double.isFinite(finalNewOffsetYears) && Double.isFinite(eOffset)) {
                    return Math.abs(eOffset - finalNewOffsetYears) < DEDUP_EPS_YEARS;
                }
                return Double.isFinite(finalStoredPlanetTime) && Math.abs(e.planetTime - finalStoredPlanetTime) < DEDUP_EPS_YEARS;
            });
            list.add(new Entry(storedPlanetTime, clamp01(strength01), phaseSepDeg, phaseRawDeg, newMoonCenterDeg, storedEpochYears));

            if (batchDepth > 0) {
                dirty = true;
                return;
            }

            normalizeProfile(profile);
            saveUserFile(d);
        }
    }

    // Backwards-compatible overload (records under the current runtime profile).
    public static void recordSuccess(AstrocraftEclipseFinder.Kind kind, double planetTime, double strength01) {
        recordSuccess(null, kind, planetTime, strength01);
    }

    /**
     * Set a candidate epoch anchor if one isn't present yet.
     */
    private static void tryAnchorEpochToCurrentWorld(@Nullable class_310 client, @Nullable RootData d) {
        // Unlike ensureEpochInitialized, this anchors even when entries already exist, without
        // calibrating their times.
        if (d == null) return;
        if (d.planetTimeEpochYears != null && Double.isFinite(d.planetTimeEpochYears)) return;
        try {
            Double epoch = tryInferCurrentEpochYears(client);
            if (epoch != null && Double.isFinite(epoch)) {
                d.planetTimeEpochYears = epoch;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes every entry of the runtime profile that matches the current-world time on either
     * key, with the fixed DEDUP_EPS_YEARS tolerance. Nothing is saved or marked dirty when nothing
     * matched.
     */
    public static void invalidate(@Nullable class_310 client, AstrocraftEclipseFinder.Kind kind, double planetTime) {
        ensureLoaded();
        if (!Double.isFinite(planetTime)) return;
        synchronized (AstrocraftEclipseTimeStore.class) {
            RootData d = data;
            if (d == null) return;

            double targetOffset = computeOffsetYearsForCurrentWorldPlanetTime(client, d, planetTime);
            double storePlanetTime = toStorePlanetTime(client, d, planetTime);

            ProfileData profile = ensureCurrentProfile(d, client);
            if (profile == null) return;

            List<Entry> list = (kind == AstrocraftEclipseFinder.Kind.SOLAR) ? profile.solar : profile.lunar;
            if (list == null || list.isEmpty()) return;

            boolean removed = list.removeIf(e -> {
                if (e == null || !Double.isFinite(e.planetTime)) return false;
                if (Double.isFinite(targetOffset)) {
                    double eOffset = entryOffsetYears(d, e);
                    if (Double.isFinite(eOffset) && Math.abs(eOffset - targetOffset) < DEDUP_EPS_YEARS) return true;
                }
                return Double.isFinite(storePlanetTime) && Math.abs(e.planetTime - storePlanetTime) < DEDUP_EPS_YEARS;
            });
            if (!removed) return;

            if (batchDepth > 0) {
                dirty = true;
                return;
            }

            normalizeProfile(profile);
            saveUserFile(d);
        }
    }

    public static void invalidate(AstrocraftEclipseFinder.Kind kind, double planetTime) {
        invalidate(null, kind, planetTime);
    }

    @Nullable
    private static RootData loadDefaultsResource() {
        // The resource path is absolute from the classpath root. A missing resource or unparseable
        // content gives null, which ensureLoaded treats as no defaults and which also skips
        // first-run seeding.
        InputStream is = AstrocraftEclipseTimeStore.class.getResourceAsStream(DEFAULTS_RESOURCE);
        if (is == null) return null;
        try (Reader r = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            return parseStoreJson(r);
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    private static RootData loadUserFile() {
        Path path = getUserPath();
        // A missing file returns null; ensureLoaded uses its own earlier existence check to decide
        // whether null means unreadable.
        if (!Files.isRegularFile(path)) return null;
        // Files.newBufferedReader decodes UTF-8, the same charset the defaults reader uses.
        try (Reader r = Files.newBufferedReader(path)) {
            return parseStoreJson(r);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Builds a RootData from either layout: a profiles object, top-level solar and lunar arrays,
     * or both. A failure outside the guarded per-field reads, such as a root that is not an
     * object, returns null for the whole file.
     */
    private static RootData parseStoreJson(Reader reader) {
        try {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            RootData out = new RootData();
            if (root.has("version")) {
                try { out.version = root.get("version").getAsInt(); } catch (Throwable ignored) {}
            }

                // The top-level epoch is read before any list because it becomes the default epoch
                // for each entry below. Null, non-numeric or non-finite values leave it null.
                if (root.has("planetTimeEpochYears")) {
                    try {
                        JsonElement el = root.get("planetTimeEpochYears");
                        if (el == null || el.isJsonNull()) {
                            out.planetTimeEpochYears = null;
                        } else {
                            out.planetTimeEpochYears = el.getAsDouble();
                            if (!Double.isFinite(out.planetTimeEpochYears)) out.planetTimeEpochYears = null;
                        }
                    } catch (Throwable ignored) {
                        out.planetTimeEpochYears = null;
                    }
                }

            // Per-profile lists
            if (root.has("profiles") && root.get("profiles").isJsonObject()) {
                JsonObject profilesObj = root.getAsJsonObject("profiles");
                for (Map.Entry<String, JsonElement> entry : profilesObj.entrySet()) {
                    String key = entry.getKey();
                    JsonElement val = entry.getValue();
                    // Blank keys and non-object values are skipped without a log.
                    if (key == null || key.isBlank() || val == null || !val.isJsonObject()) continue;
                    JsonObject pobj = val.getAsJsonObject();
                    ProfileData p = new ProfileData();
                    if (pobj.has("meta") && pobj.get("meta").isJsonObject()) {
                        JsonObject m = pobj.getAsJsonObject("meta");
                        // Missing or unreadable meta fields fall back to diameterScale −1 and
                        // false flags.
                        int diameterScale = m.has("diameterScale") ? safeInt(m.get("diameterScale"), -1) : -1;
                        boolean moonDeScaling = m.has("moonDeScaling") && safeBoolean(m.get("moonDeScaling"));
                        boolean sizeSync = m.has("sizeSyncEnabled") && safeBoolean(m.get("sizeSyncEnabled"));
                        p.meta = new ProfileMeta(diameterScale, moonDeScaling, sizeSync);
                    }
                    // A list is replaced only when its key is present; otherwise the empty list
                    // from ProfileData stays.
                    if (pobj.has("solar")) p.solar = readList(pobj, "solar", out.planetTimeEpochYears);
                    if (pobj.has("lunar")) p.lunar = readList(pobj, "lunar", out.planetTimeEpochYears);
                    // Normalized here and again by normalizeAllProfiles below; the second pass
                    // runs on lists that are already sorted and collapsed.
                    normalizeProfile(p);
                    out.profiles.put(key, p);
                }
            }

            // Legacy flat lists
            if (root.has("solar")) out.legacySolar = readList(root, "solar", out.planetTimeEpochYears);
            if (root.has("lunar")) out.legacyLunar = readList(root, "lunar", out.planetTimeEpochYears);

            out.legacySolar = normalize(out.legacySolar);
            out.legacyLunar = normalize(out.legacyLunar);
            normalizeAllProfiles(out);
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A missing key gives an empty list. A key holding a non-array, or an entry whose planetTime
     * or strength01 is not numeric, makes a getAs call throw, and the whole list comes back empty.
     * Entries lacking either value, or holding non-finite ones, are skipped one at a time.
     */
    private static List<Entry> readList(JsonObject root, String key, @Nullable Double defaultEpochYears) {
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

                Double epochYears = null;
                try {
                    if (obj.has("planetTimeEpochYears")) {
                        JsonElement ee = obj.get("planetTimeEpochYears");
                        if (ee != null && !ee.isJsonNull()) {
                            double v = ee.getAsDouble();
                            if (Double.isFinite(v)) epochYears = v;
                        }
                    }
                } catch (Throwable ignored) {
                }
                // Entries without their own epoch take the file's top-level epoch. After loading
                // they carry it explicitly, and saveUserFile writes it on each entry.
                if (epochYears == null && defaultEpochYears != null && Double.isFinite(defaultEpochYears)) {
                    epochYears = defaultEpochYears;
                }

                Double sep = null;
                Double raw = null;
                Integer center = null;
                try {
                    if (obj.has("moonPhaseSeparationDegrees")) {
                        double v = obj.get("moonPhaseSeparationDegrees").getAsDouble();
                        if (Double.isFinite(v)) sep = v;
                    }
                } catch (Throwable ignored) {
                }
                try {
                    if (obj.has("moonPhaseRawDegrees")) {
                        double v = obj.get("moonPhaseRawDegrees").getAsDouble();
                        if (Double.isFinite(v)) raw = v;
                    }
                } catch (Throwable ignored) {
                }
                try {
                    if (obj.has("solarNewMoonCenterDegrees")) {
                        int v = obj.get("solarNewMoonCenterDegrees").getAsInt();
                        if (v == 0 || v == 180) center = v;
                    }
                } catch (Throwable ignored) {
                }
                // Strength is clamped on read, so 1.3 loads as 1.0 and −0.2 as 0.0.
                list.add(new Entry(t, clamp01(s), sep, raw, center, epochYears));
            }
            return list;
        } catch (Throwable ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Writes the whole in-memory store as pretty JSON, including default entries merged at load:
     * version 3, the store epoch when known, and one object per profile with its meta and both
     * lists. Top-level legacy lists are not written. Failures are logged at debug level and
     * otherwise ignored.
     */
    private static void saveUserFile(RootData d) {
        if (userFileUnreadable) return;
        Path path = getUserPath();
        try {
            Files.createDirectories(path.getParent());

            JsonObject root = new JsonObject();
            root.addProperty("version", 3);

            // Include the current store epoch anchor; if unknown, attempt to infer it now.
            try {
                // If this anchors the epoch by calibrating, that path saves again. The nested save
                // finds the epoch already set, so it does not recurse further.
                ensureEpochInitialized(net.minecraft.class_310.method_1551(), d);
            } catch (Throwable ignored) {
            }
            if (d.planetTimeEpochYears != null && Double.isFinite(d.planetTimeEpochYears)) {
                root.addProperty("planetTimeEpochYears", d.planetTimeEpochYears);
            }

            JsonObject profilesObj = new JsonObject();
            if (d.profiles != null) {
                for (Map.Entry<String, ProfileData> e : d.profiles.entrySet()) {
                    String key = e.getKey();
                    ProfileData p = e.getValue();
                    if (key == null || key.isBlank() || p == null) continue;
                    JsonObject pobj = new JsonObject();
                    if (p.meta != null) {
                        JsonObject metaObj = new JsonObject();
                        metaObj.addProperty("diameterScale", p.meta.diameterScale());
                        metaObj.addProperty("moonDeScaling", p.meta.moonDeScaling());
                        metaObj.addProperty("sizeSyncEnabled", p.meta.sizeSyncEnabled());
                        pobj.add("meta", metaObj);
                    }
                    // Gson serializes the Entry record components, so the field names match the
                    // ones readList looks for. Null components are left out, because this Gson
                    // instance does not serialize nulls.
                    pobj.add("solar", GSON.toJsonTree(p.solar == null ? List.of() : p.solar));
                    pobj.add("lunar", GSON.toJsonTree(p.lunar == null ? List.of() : p.lunar));
                    profilesObj.add(key, pobj);
                }
            }
            root.add("profiles", profilesObj);

            // The file is rewritten in place as UTF-8, the charset Files.newBufferedWriter uses by
            // default.
            try (Writer w = Files.newBufferedWriter(path)) {
                GSON.toJson(root, w);
            }
        } catch (Throwable t) {
            LOGGER.debug("Failed saving eclipse store to {}", path, t);
        }
    }

    /**
     * Returns the store-to-world shift added to stored times. It tries, in order: a cached value
     * for the same world object and store epoch, the current epoch minus the store epoch, a
     * strength-based calibration, then 0.0. Example: store epoch 100.0 and current epoch 250.0
     * give 150.0, cached as EPOCH_INFERRED.
     */
    private static double computeDeltaYears(@Nullable class_310 client, @Nullable RootData d) {
        if (d == null) return 0.0;
        Double storeEpoch = d.planetTimeEpochYears;
        if (storeEpoch == null || !Double.isFinite(storeEpoch)) return 0.0;

        class_310 mc = client != null ? client : class_310.method_1551();
        int worldId = 0;
        try {
            if (mc != null && mc.field_1687 != null) {
                // worldId stays 0 when there is no world, and a 0 id never hits the cache.
                worldId = System.identityHashCode(mc.field_1687);
            }
        } catch (Throwable ignored) {
        }

        // Cache by world identity + store epoch.
        try {
            if (worldId != 0
                && cachedDeltaSource != DeltaSource.NONE
                && cachedWorldIdentity == worldId
                && cachedStoreEpochYears != null
                && Double.isFinite(cachedStoreEpochYears)
                && Double.compare(cachedStoreEpochYears, storeEpoch) == 0) {
                return cachedDeltaYears;
            }
        } catch (Throwable ignored) {
        }

        Double currentEpoch = tryInferCurrentEpochYears(mc);
        if (currentEpoch != null && Double.isFinite(currentEpoch)) {
            double delta = currentEpoch - storeEpoch;
            if (Double.isFinite(delta)) {
                cachedWorldIdentity = worldId;
                cachedStoreEpochYears = storeEpoch;
                cachedDeltaYears = delta;
                cachedDeltaSource = DeltaSource.EPOCH_INFERRED;
                return delta;
            }
        }

        // Fallback: if epoch inference isn't available, try to calibrate delta by evaluating the
        // strongest stored entry in the *current* world.
        Double calibrated = tryCalibrateDeltaYearsToCurrentWorld(mc, d);
        if (calibrated != null && Double.isFinite(calibrated)) {
            cachedWorldIdentity = worldId;
            cachedStoreEpochYears = storeEpoch;
            cachedDeltaYears = calibrated;
            cachedDeltaSource = DeltaSource.CALIBRATED;
            return calibrated;
        }

        // Record the failed attempt; NONE results are never served from the cache.
        cachedWorldIdentity = worldId;
        cachedStoreEpochYears = storeEpoch;
        cachedDeltaYears = 0.0;
        cachedDeltaSource = DeltaSource.NONE;
        return 0.0;
    }

    /**
     * Finds a best delta (in planet-years) that makes the strongest stored eclipse reach a clearly
     * higher strength in the current world.
     *
     * <p>This is used when the world does not expose a reliable "epoch" (seedTime) yet.
     * It returns null if calibration is not confident.</p>
     */
    @Nullable
    private static Double tryCalibrateDeltaYearsToCurrentWorld(@Nullable class_310 client, @Nullable RootData d) {
        // Seeds from the strongest entry belonging to the store epoch: solar first, lunar when
        // there is no solar one. It measures that entry's strength at its stored time in the
        // current world, then scans shifts from −seedLimit to +seedLimit. With the default 18.1
        // the step is max(0.05, 18.1/240) ≈ 0.0754, about 481 evaluations.
        try {
            class_310 mc = client != null ? client : class_310.method_1551();
            if (mc == null || mc.field_1687 == null) return null;
            if (d == null) return null;

            if (!FabricLoader.getInstance().isModLoaded("astrocraft")) return null;

            Double storeEpoch = d.planetTimeEpochYears;
            Entry seedEntry = pickStrongestEntryMatchingEpoch(d, AstrocraftEclipseFinder.Kind.SOLAR, storeEpoch);
            AstrocraftEclipseFinder.Kind kind = AstrocraftEclipseFinder.Kind.SOLAR;
            if (seedEntry == null) {
                seedEntry = pickStrongestEntryMatchingEpoch(d, AstrocraftEclipseFinder.Kind.LUNAR, storeEpoch);
                kind = AstrocraftEclipseFinder.Kind.LUNAR;
            }
            if (seedEntry == null || !Double.isFinite(seedEntry.planetTime)) return null;

            double baseStrength;
            try {
                baseStrength = AstrocraftEclipseFinder.evaluateStrength(kind, seedEntry.planetTime);
            } catch (Throwable ignored) {
                baseStrength = 0.0;
            }
            if (!Double.isFinite(baseStrength)) baseStrength = 0.0;

            // Coarse-to-fine search for delta in planet-years, bounded by Astrocraft's seedLimit.
            double seedLimit = 18.1;
            try {
                Double sl = tryReadAstrocraftPlanetTimeOptionDouble("seedLimit");
                if (sl != null && Double.isFinite(sl) && sl > 0.0) seedLimit = sl;
            } catch (Throwable ignored) {
            }

            double bestDelta = 0.0;
            double bestStrength = baseStrength;

            double step = Math.max(0.05, seedLimit / 240.0);
            for (double delta = -seedLimit; delta <= seedLimit + 1e-12; delta += step) {
                double s;
                try {
                    s = AstrocraftEclipseFinder.evaluateStrength(kind, seedEntry.planetTime + delta);
                } catch (Throwable ignored) {
                    s = 0.0;
                }
                if (!Double.isFinite(s)) continue;
                if (s > bestStrength + 1.0e-6) {
                    bestStrength = s;
                    bestDelta = delta;
                }
            }

            // A shift is accepted only with both an absolute and a relative gain. Base 0.05 with
            // best 0.40 is taken. Base 0.35 with best 0.42 is rejected because it is below 0.45,
            // and any best under 0.2 is rejected.
            if (!Double.isFinite(bestStrength) || bestStrength < 0.2) return null;
            if (bestStrength < baseStrength + 0.1) return null;

            // Refine around bestDelta.
            double refineStep = step;
            // Each round halves the step and tries one step on either side of the current best.
            // From 0.0754 the step after 16 halvings is about 1.15e-6, so the 1e-6 exit is never
            // reached and all 16 rounds run. Only gains above 1e-9 move bestDelta.
            for (int i = 0; i < 16; i++) {
                refineStep *= 0.5;
                if (refineStep < 1.0e-6) break;

                double left = bestDelta - refineStep;
                double right = bestDelta + refineStep;

                double sl;
                try {
                    sl = AstrocraftEclipseFinder.evaluateStrength(kind, seedEntry.planetTime + left);
                } catch (Throwable ignored) {
                    sl = Double.NEGATIVE_INFINITY;
                }
                double sr;
                try {
                    sr = AstrocraftEclipseFinder.evaluateStrength(kind, seedEntry.planetTime + right);
                } catch (Throwable ignored) {
                    sr = Double.NEGATIVE_INFINITY;
                }

                if (Double.isFinite(sl) && sl > bestStrength + 1.0e-9) {
                    bestStrength = sl;
                    bestDelta = left;
                }
                if (Double.isFinite(sr) && sr > bestStrength + 1.0e-9) {
                    bestStrength = sr;
                    bestDelta = right;
                }
            }

            // Returned as is; computeDeltaYears caches it as CALIBRATED, and stored entries are
            // not changed.
            return bestDelta;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Inverse of the fallback translation: world time minus delta, e.g. 255.3 − 150.0 = 105.3.
     * With no store epoch the delta is 0.0 and the time comes back unchanged.
     */
    private static double toStorePlanetTime(@Nullable class_310 client, @Nullable RootData d, double currentWorldPlanetTime) {
        double delta = computeDeltaYears(client, d);
        return currentWorldPlanetTime - delta;
    }

    /**
     * Acts only while the store epoch is absent. An empty store takes the current epoch directly;
     * a store with entries goes through maybeCalibrateAndAnchorToCurrentWorld, which may first
     * shift every stored time. Both paths need an inferable current epoch.
     */
    private static void ensureEpochInitialized(@Nullable class_310 client, @Nullable RootData d) {
        if (d == null) return;
        if (d.planetTimeEpochYears != null && Double.isFinite(d.planetTimeEpochYears)) return;

        // Legacy migration:
        // If we already have entries from a different implicit epoch but don't know the epochYears,
        // auto-calibrate by searching for an alignment that yields a better eclipse score in the *current*
        // world.
        // If there are no entries yet, we can safely initialize the epoch as "current".
        boolean hasEntries = hasAnyEntries(d);
        if (!hasEntries) {
            Double currentEpoch = tryInferCurrentEpochYears(client);
            if (currentEpoch != null && Double.isFinite(currentEpoch)) {
                d.planetTimeEpochYears = currentEpoch;
            }
            return;
        }

        maybeCalibrateAndAnchorToCurrentWorld(client, d);
    }

    /**
     * True if any legacy list or profile list is non-empty; entry values are not checked.
     */
    private static boolean hasAnyEntries(@Nullable RootData d) {
        if (d == null) return false;
        try {
            if (d.legacySolar != null && !d.legacySolar.isEmpty()) return true;
            if (d.legacyLunar != null && !d.legacyLunar.isEmpty()) return true;
            if (d.profiles != null) {
                for (ProfileData p : d.profiles.values()) {
                    if (p == null) continue;
                    if (p.solar != null && !p.solar.isEmpty()) return true;
                    if (p.lunar != null && !p.lunar.isEmpty()) return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Reached from ensureEpochInitialized, which the record, lookup and save paths call. It
     * changes entry times and writes only when a shift passes both acceptance checks.
     */
    private static void maybeCalibrateAndAnchorToCurrentWorld(@Nullable class_310 client, @Nullable RootData d) {
        try {
            if (d == null) return;
            if (d.planetTimeEpochYears != null && Double.isFinite(d.planetTimeEpochYears)) return;

            Double currentEpoch = tryInferCurrentEpochYears(client);
            if (currentEpoch == null || !Double.isFinite(currentEpoch)) return;

            Entry seedEntry = pickStrongestEntry(d, AstrocraftEclipseFinder.Kind.SOLAR);
            AstrocraftEclipseFinder.Kind kind = AstrocraftEclipseFinder.Kind.SOLAR;
            if (seedEntry == null) {
                seedEntry = pickStrongestEntry(d, AstrocraftEclipseFinder.Kind.LUNAR);
                kind = AstrocraftEclipseFinder.Kind.LUNAR;
            }
            if (seedEntry == null || !Double.isFinite(seedEntry.planetTime)) return;

            double baseStrength;
            try {
                baseStrength = AstrocraftEclipseFinder.evaluateStrength(kind, seedEntry.planetTime);
            } catch (Throwable ignored) {
                baseStrength = 0.0;
            }

            // Only do expensive searching if the current alignment is weak.
            if (Double.isFinite(baseStrength) && baseStrength >= 0.2) {
                // A seed that is already strong (≥ 0.2) counts as aligned: the current epoch
                // becomes the anchor and no entry moves.
                d.planetTimeEpochYears = currentEpoch;
                return;
            }

            // Search for a delta that improves the best known entry strength.
            double seedLimit = 18.1;
            try {
                Double sl = tryReadAstrocraftPlanetTimeOptionDouble("seedLimit");
                if (sl != null && Double.isFinite(sl) && sl > 0) seedLimit = sl;
            } catch (Throwable ignored) {
            }

            double bestDelta = 0.0;
            double bestStrength = baseStrength;

            // Coarse scan.
            double step = Math.max(0.05, seedLimit / 240.0);
            for (double delta = -seedLimit; delta <= seedLimit + 1e-12; delta += step) {
                double s;
                try {
                    s = AstrocraftEclipseFinder.evaluateStrength(kind, seedEntry.planetTime + delta);
                } catch (Throwable ignored) {
                    s = 0.0;
                }
                if (!Double.isFinite(s)) continue;
                if (s > bestStrength + 1.0e-6) {
                    bestStrength = s;
                    bestDelta = delta;
                }
            }

            // Only apply a plausible and meaningful improvement.
            if (!Double.isFinite(bestStrength) || bestStrength < 0.2) {
                return;
            }
            if (bestStrength < baseStrength + 0.1) {
                return;
            }

            // Apply shift to all stored entries (time-series) and anchor epoch to current.
            shiftAllPlanetTimes(d, bestDelta);
            // shiftAllPlanetTimes moves both planetTime and any per-entry epoch by bestDelta, so
            // those entries keep their offsets. Entries without an epoch now fall back to this new
            // store epoch.
            d.planetTimeEpochYears = currentEpoch;
            // Inside a batch, the write waits for endBatch; outside a batch it happens now.
            dirty = true;
            if (batchDepth == 0) {
                saveUserFile(d);
                dirty = false;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Scans every profile, then the legacy list, and keeps the first entry with the highest
     * strength. bestS starts at −1, so any finite strength, 0 included, can win. Returns null when
     * no list holds a finite entry.
     */
    @Nullable
    private static Entry pickStrongestEntry(@Nullable RootData d, AstrocraftEclipseFinder.Kind kind) {
        if (d == null) return null;
        Entry best = null;
        double bestS = -1.0;
        try {
            if (d.profiles != null) {
                for (ProfileData p : d.profiles.values()) {
                    if (p == null) continue;
                    List<Entry> list = (kind == AstrocraftEclipseFinder.Kind.SOLAR) ? p.solar : p.lunar;
                    if (list == null) continue;
                    for (Entry e : list) {
                        if (e == null || !Double.isFinite(e.planetTime) || !Double.isFinite(e.strength01)) continue;
                        if (e.strength01 > bestS) {
                            bestS = e.strength01;
                            best = e;
                        }
                    }
                }
            }
            // Legacy list
            List<Entry> legacy = (kind == AstrocraftEclipseFinder.Kind.SOLAR) ? d.legacySolar : d.legacyLunar;
            if (legacy != null) {
                for (Entry e : legacy) {
                    if (e == null || !Double.isFinite(e.planetTime) || !Double.isFinite(e.strength01)) continue;
                    if (e.strength01 > bestS) {
                        bestS = e.strength01;
                        best = e;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return best;
    }

    /**
     * Same scan, limited to entries whose own epoch is absent or within 1e-9 of epochYears. With
     * no usable epochYears it falls back to the unrestricted scan.
     */
    @Nullable
    private static Entry pickStrongestEntryMatchingEpoch(@Nullable RootData d, AstrocraftEclipseFinder.Kind kind, @Nullable Double epochYears) {
        if (d == null) return null;
        if (epochYears == null || !Double.isFinite(epochYears)) {
            return pickStrongestEntry(d, kind);
        }

        Entry best = null;
        double bestS = -1.0;
        try {
            if (d.profiles != null) {
                for (ProfileData p : d.profiles.values()) {
                    if (p == null) continue;
                    List<Entry> list = (kind == AstrocraftEclipseFinder.Kind.SOLAR) ? p.solar : p.lunar;
                    if (list == null) continue;
                    for (Entry e : list) {
                        if (e == null || !Double.isFinite(e.planetTime) || !Double.isFinite(e.strength01)) continue;
                        Double ee = e.planetTimeEpochYears;
                        if (ee != null && Double.isFinite(ee) && Math.abs(ee - epochYears) > 1.0e-9) continue;
                        if (e.strength01 > bestS) {
                            bestS = e.strength01;
                            best = e;
                        }
                    }
                }
            }

            List<Entry> legacy = (kind == AstrocraftEclipseFinder.Kind.SOLAR) ? d.legacySolar : d.legacyLunar;
            if (legacy != null) {
                for (Entry e : legacy) {
                    if (e == null || !Double.isFinite(e.planetTime) || !Double.isFinite(e.strength01)) continue;
                    Double ee = e.planetTimeEpochYears;
                    if (ee != null && Double.isFinite(ee) && Math.abs(ee - epochYears) > 1.0e-9) continue;
                    if (e.strength01 > bestS) {
                        bestS = e.strength01;
                        best = e;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return best;
    }

    /**
     * Rebuilds each list with planetTime and any per-entry epoch both moved by deltaYears,
     * dropping null or non-finite entries. Shifts below 1e-12 or non-finite ones are ignored.
     * Profiles are normalized afterwards; legacy lists are not.
     */
    private static void shiftAllPlanetTimes(@Nullable RootData d, double deltaYears) {
        if (d == null) return;
        if (!Double.isFinite(deltaYears) || Math.abs(deltaYears) < 1.0e-12) return;
        try {
            if (d.legacySolar != null && !d.legacySolar.isEmpty()) {
                List<Entry> shifted = new ArrayList<>(d.legacySolar.size());
                for (Entry e : d.legacySolar) {
                    if (e == null || !Double.isFinite(e.planetTime) || !Double.isFinite(e.strength01)) continue;
                    Double epoch = e.planetTimeEpochYears;
                    if (epoch != null && Double.isFinite(epoch)) epoch = epoch + deltaYears; else epoch = null;
                    shifted.add(new Entry(e.planetTime + deltaYears, e.strength01, e.moonPhaseSeparationDegrees, e.moonPhaseRawDegrees, e.solarNewMoonCenterDegrees, epoch));
                }
                d.legacySolar = shifted;
            }
            if (d.legacyLunar != null && !d.legacyLunar.isEmpty()) {
                List<Entry> shifted = new ArrayList<>(d.legacyLunar.size());
                for (Entry e : d.legacyLunar) {
                    if (e == null || !Double.isFinite(e.planetTime) || !Double.isFinite(e.strength01)) continue;
                    Double epoch = e.planetTimeEpochYears;
                    if (epoch != null && Double.isFinite(epoch)) epoch = epoch + deltaYears; else epoch = null;
                    shifted.add(new Entry(e.planetTime + deltaYears, e.strength01, e.moonPhaseSeparationDegrees, e.moonPhaseRawDegrees, e.solarNewMoonCenterDegrees, epoch));
                }
                d.legacyLunar = shifted;
            }
            if (d.profiles != null) {
                for (ProfileData p : d.profiles.values()) {
                    if (p == null) continue;
                    if (p.solar != null && !p.solar.isEmpty()) {
                        List<Entry> shifted = new ArrayList<>(p.solar.size());
                        for (Entry e : p.solar) {
                            if (e == null || !Double.isFinite(e.planetTime) || !Double.isFinite(e.strength01)) continue;
                            Double epoch = e.planetTimeEpochYears;
                            if (epoch != null && Double.isFinite(epoch)) epoch = epoch + deltaYears; else epoch = null;
                            shifted.add(new Entry(e.planetTime + deltaYears, e.strength01, e.moonPhaseSeparationDegrees, e.moonPhaseRawDegrees, e.solarNewMoonCenterDegrees, epoch));
                        }
                        p.solar = shifted;
                    }
                    if (p.lunar != null && !p.lunar.isEmpty()) {
                        List<Entry> shifted = new ArrayList<>(p.lunar.size());
                        for (Entry e : p.lunar) {
                            if (e == null || !Double.isFinite(e.planetTime) || !Double.isFinite(e.strength01)) continue;
                            Double epoch = e.planetTimeEpochYears;
                            if (epoch != null && Double.isFinite(epoch)) epoch = epoch + deltaYears; else epoch = null;
                            shifted.add(new Entry(e.planetTime + deltaYears, e.strength01, e.moonPhaseSeparationDegrees, e.moonPhaseRawDegrees, e.solarNewMoonCenterDegrees, epoch));
                        }
                        p.lunar = shifted;
                    }
                }
            }
            normalizeAllProfiles(d);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the planet-years value the world's time is counted from. It needs field_1687 on the
     * class_310 instance and the astrocraft mod loaded, and returns null in liveMode. It first
     * asks the mod's getSeedTime by reflection, then derives the epoch from the current planet
     * time and the world tick count.
     */
    @Nullable
    private static Double tryInferCurrentEpochYears(@Nullable class_310 client) {
        class_310 mc = client != null ? client : class_310.method_1551();
        if (mc == null || mc.field_1687 == null) return null;

        if (!FabricLoader.getInstance().isModLoaded("astrocraft")) return null;

        // A true liveMode returns null; an unreadable option does not block the later paths.
        try {
            Boolean liveMode = tryReadAstrocraftPlanetTimeOptionBoolean("liveMode");
            if (liveMode != null && liveMode) {
                return null;
            }
        } catch (Throwable ignored) {
        }

        // Prefer calling Astrocraft directly if possible.
        try {
            Double direct = tryInferCurrentEpochYearsDirect();
            if (direct != null && Double.isFinite(direct)) {
                return direct;
            }
        } catch (Throwable ignored) {
        }

        boolean wasOverrideEnabled = false;
        double prevOverrideTime = Double.NaN;
        String prevOverrideReason = null;
        double prevForcedSolar = -1.0;
        double prevForcedLunar = -1.0;

        try {
            // The planet time is read with the override switched off, so an override set elsewhere
            // does not end up as the epoch. Its time, reason and forced strengths are saved first
            // and restored in finally, which also runs on the early returns below.
            wasOverrideEnabled = AstrocraftTimeOverrideState.isEnabled();
            if (wasOverrideEnabled) {
                prevOverrideTime = AstrocraftTimeOverrideState.getPlanetTime();
                prevOverrideReason = AstrocraftTimeOverrideState.getReason();
                prevForcedSolar = AstrocraftTimeOverrideState.getForcedSolarStrength01();
                prevForcedLunar = AstrocraftTimeOverrideState.getForcedLunarStrength01();
                // Temporarily disable the override; it is restored in finally.
                AstrocraftTimeOverrideState.disable();
            }

            // Astrocraft's planet year length must exist for this computation to be valid.
            Double yearLength = tryReadAstrocraftPlanetTimeOptionDouble("yearLength");
            if (yearLength == null || !Double.isFinite(yearLength) || yearLength <= 0) return null;

            AstrocraftEclipseFinder.Result now = AstrocraftEclipseFinder.getCurrentPlanetTime();
            if (now == null || !now.ok()) return null;
            double planetTimeYears = now.lockedTime();
            if (!Double.isFinite(planetTimeYears)) return null;

            // World days elapsed since world ticks epoch.
            long worldTicks = mc.field_1687.method_8532();
            // Uses 24000 ticks per world day, as the formula below assumes; e.g. 240000 ticks is
            // 10.0 days.
            double worldDays = worldTicks / 24000.0;

            // planetYears = epochYears + worldDays / yearLength
            // => epochYears = planetYears - worldDays / yearLength
            double epoch = planetTimeYears - (worldDays / yearLength);
            // Example: planet time 50.5, 10.0 days, yearLength 365: epoch = 50.5 − 10/365 ≈
            // 50.4726.
            if (!Double.isFinite(epoch)) return null;

            return epoch;
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (wasOverrideEnabled) {
                try {
                    AstrocraftTimeOverrideState.enable(prevOverrideTime, prevOverrideReason);
                    AstrocraftTimeOverrideState.setForcedStrength(prevForcedSolar, prevForcedLunar);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Calls a static no-argument getSeedTime by reflection. A missing class or method, or a
     * non-numeric result, gives null.
     */
    @Nullable
    private static Double tryInferCurrentEpochYearsDirect() {
        try {
            Class<?> astrocraft = Class.forName("mod.lwhrvw.astrocraft.Astrocraft");
            Method m = astrocraft.getDeclaredMethod("getSeedTime");
            m.setAccessible(true);
            Object v = m.invoke(null);
            if (v instanceof Number n) {
                double d = n.doubleValue();
                return Double.isFinite(d) ? d : null;
            }
            if (v instanceof Double d) {
                return Double.isFinite(d) ? d : null;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads the mod's static CONFIG field by reflection; null when the class or field cannot be
     * reached.
     */
    @Nullable
    private static Object getAstrocraftConfig() {
        try {
            Class<?> astrocraft = Class.forName("mod.lwhrvw.astrocraft.Astrocraft");
            Field configField = astrocraft.getDeclaredField("CONFIG");
            configField.setAccessible(true);
            return configField.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads CONFIG.planetTimeOptions.<fieldName> as a double. A primitive double field is read
     * directly, a boxed number is converted, and anything else or any reflection failure gives
     * null.
     */
    @Nullable
    private static Double tryReadAstrocraftPlanetTimeOptionDouble(String fieldName) {
        try {
            Object config = getAstrocraftConfig();
            if (config == null) return null;
            Field planetTimeOptionsField = config.getClass().getDeclaredField("planetTimeOptions");
            planetTimeOptionsField.setAccessible(true);
            Object options = planetTimeOptionsField.get(config);
            if (options == null) return null;
            Field f = options.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            if (f.getType() == double.class) {
                return f.getDouble(options);
            }
            Object v = f.get(options);
            if (!(v instanceof Number n)) return null;
            return n.doubleValue();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Boolean counterpart of the double reader: a primitive boolean field is read directly, a
     * boxed Boolean is returned as is, and anything else gives null.
     */
    @Nullable
    private static Boolean tryReadAstrocraftPlanetTimeOptionBoolean(String fieldName) {
        try {
            Object config = getAstrocraftConfig();
            if (config == null) return null;
            Field planetTimeOptionsField = config.getClass().getDeclaredField("planetTimeOptions");
            planetTimeOptionsField.setAccessible(true);
            Object options = planetTimeOptionsField.get(config);
            if (options == null) return null;
            Field f = options.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            if (f.getType() == boolean.class) {
                return f.getBoolean(options);
            }
            Object v = f.get(options);
            if (!(v instanceof Boolean b)) return null;
            return b;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Resolves astrocraft.eclipses.json through PseConfigPaths, also passing the name prefixed
     * with "plaguedsuneclipse.".
     */
    private static Path getUserPath() {
        return PseConfigPaths.resolveInModConfigDir(FILE_NAME, "plaguedsuneclipse." + FILE_NAME);
    }

    /**
     * Appends the other root's lists onto into without de-duplication, which callers leave to
     * normalize. For a shared profile key, the first non-null meta wins.
     */
    private static void mergeInto(RootData into, RootData other) {
        if (into == null || other == null) return;

        if (other.legacySolar != null) into.legacySolar.addAll(other.legacySolar);
        if (other.legacyLunar != null) into.legacyLunar.addAll(other.legacyLunar);

        if (other.profiles != null) {
            for (Map.Entry<String, ProfileData> e : other.profiles.entrySet()) {
                String key = e.getKey();
                ProfileData src = e.getValue();
                if (key == null || key.isBlank() || src == null) continue;
                ProfileData dst = into.profiles.computeIfAbsent(key, k -> new ProfileData());
                if (dst.meta == null) dst.meta = src.meta;
                if (src.solar != null) dst.solar.addAll(src.solar);
                if (src.lunar != null) dst.lunar.addAll(src.lunar);
            }
        }
    }

    private static void normalizeAllProfiles(RootData d) {
        if (d == null || d.profiles == null) return;
        for (ProfileData p : d.profiles.values()) {
            normalizeProfile(p);
        }
    }

    /**
     * Each list is swapped for a new normalized list, so a reference taken to the old list no
     * longer sees the profile's contents.
     */
    private static void normalizeProfile(@Nullable ProfileData p) {
        if (p == null) return;
        p.solar = normalize(p.solar);
        p.lunar = normalize(p.lunar);
    }

    /**
     * Finds or creates the profile for the runtime meta. If legacy lists still hold entries, they
     * are moved into this profile and cleared, so the move happens once, into whichever profile is
     * current at first use. The move is saved now, or marked dirty inside a batch.
     */
    @Nullable
    private static ProfileData ensureCurrentProfile(RootData d, @Nullable class_310 client) {
        if (d == null) return null;
        ProfileMeta meta = getRuntimeMeta(client);
        String key = meta.key();
        ProfileData profile = d.profiles.get(key);
        if (profile == null) {
            profile = new ProfileData();
            profile.meta = meta;
            d.profiles.put(key, profile);
        } else if (profile.meta == null) {
            profile.meta = meta;
        }

        // Migrate legacy lists into this profile once.
        if ((d.legacySolar != null && !d.legacySolar.isEmpty()) || (d.legacyLunar != null && !d.legacyLunar.isEmpty())) {
            if (d.legacySolar != null) {
                profile.solar.addAll(d.legacySolar);
                d.legacySolar.clear();
            }
            if (d.legacyLunar != null) {
                profile.lunar.addAll(d.legacyLunar);
                d.legacyLunar.clear();
            }
            normalizeProfile(profile);
            if (batchDepth > 0) {
                dirty = true;
            } else {
                saveUserFile(d);
            }
        }

        return profile;
    }

    @Nullable
    private static ProfileData ensureProfileForMeta(RootData d, ProfileMeta meta) {
        if (d == null || meta == null) return null;
        String key = meta.key();
        ProfileData profile = d.profiles.get(key);
        if (profile == null) {
            profile = new ProfileData();
            profile.meta = meta;
            d.profiles.put(key, profile);
        } else if (profile.meta == null) {
            profile.meta = meta;
        }
        return profile;
    }

    private static ProfileMeta getRuntimeMeta(@Nullable class_310 client) {
        // For profile separation, use the *live* Astrocraft diameterScale.
        int diameterScale = readLiveDiameterScaleOrFallback(client);
        // Each part falls back on failure: diameterScale to −1 and both flags to false. A failure
        // therefore still yields a usable key.
        boolean moonDeScaling = false;
        try {
            moonDeScaling = PseClientConfig.isMoonDeScalingEnabled();
        } catch (Throwable ignored) {
        }
        boolean sizeSyncEnabled = false;
        try {
            sizeSyncEnabled = AstrocraftDiameterScaleSync.isEnabled();
        } catch (Throwable ignored) {
        }
        return new ProfileMeta(diameterScale, moonDeScaling, sizeSyncEnabled);
    }

    /**
     * Tries the live CONFIG.diameterScale value first, then AstrocraftConfigCompat reading the
     * config file with −1 as its default, then −1.
     */
    private static int readLiveDiameterScaleOrFallback(@Nullable class_310 client) {
        try {
            if (FabricLoader.getInstance().isModLoaded("astrocraft")) {
                Class<?> astrocraft = Class.forName("mod.lwhrvw.astrocraft.Astrocraft");
                Field configField = astrocraft.getDeclaredField("CONFIG");
                configField.setAccessible(true);
                Object cfg = configField.get(null);
                if (cfg != null) {
                    Field diameterField = cfg.getClass().getDeclaredField("diameterScale");
                    diameterField.setAccessible(true);
                    Object v = diameterField.get(cfg);
                    if (v instanceof Number n) {
                        return n.intValue();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Fallback: if Astrocraft isn't reachable for some reason, read the raw config file.
        try {
            return AstrocraftConfigCompat.readRawDiameterScaleFromConfigFileOr(-1);
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Returns def for null input or for anything getAsInt rejects.
     */
    private static int safeInt(JsonElement el, int def) {
        try {
            if (el == null) return def;
            return el.getAsInt();
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * Accepts JSON booleans and numbers (non-zero is true: 2 gives true, 0 gives false), plus
     * whatever else Gson's getAsBoolean takes. A failure gives false.
     */
    private static boolean safeBoolean(JsonElement el) {
        try {
            if (el == null) return false;
            if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean()) return el.getAsBoolean();
            if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) return el.getAsInt() != 0;
            return el.getAsBoolean();
        } catch (Throwable ignored) {
            return false;
        }
    }


    /**
     * Returns a new list. It drops non-finite entries and strengths ≤ 0 after clamping, clears
     * non-finite epochs, merges neighbours closer than DEDUP_EPS_YEARS in offset key, then sorts
     * strongest first with ties broken by the smaller offset key.
     */
    private static List<Entry> normalize(List<Entry> in) {
        if (in == null || in.isEmpty()) return new ArrayList<>();
        // Sort by "offset years" when epoch is present so de-dupe is robust across epoch shifts.
        List<Entry> out = new ArrayList<>();
        for (Entry e : in) {
            if (e == null || !Double.isFinite(e.planetTime) || !Double.isFinite(e.strength01)) continue;
            double s = clamp01(e.strength01);
            if (s <= 0.0) continue;
            Double epoch = e.planetTimeEpochYears;
            if (epoch != null && !Double.isFinite(epoch)) epoch = null;
            out.add(new Entry(e.planetTime, s, e.moonPhaseSeparationDegrees, e.moonPhaseRawDegrees, e.solarNewMoonCenterDegrees, epoch));
        }

        out.sort(Comparator.comparingDouble(e -> {
            Double epoch = e.planetTimeEpochYears;
            if (epoch != null && Double.isFinite(epoch)) {
                return e.planetTime - epoch;
            }
            return e.planetTime;
        }));

        List<Entry> deduped = new ArrayList<>();
        Entry last = null;
        double lastKey = Double.NaN;
        for (Entry e : out) {
            Double epoch = e.planetTimeEpochYears;
            double key;
            if (epoch != null && Double.isFinite(epoch)) {
                key = e.planetTime - epoch;
            } else {
                key = e.planetTime;
            }
            // Each entry is compared with the last kept entry, not its direct predecessor. Take
            // keys 10.00000, 10.00006, 10.00012. If the middle one is weaker it is dropped, and
            // 10.00012 (0.00012 away) starts a new group. If the middle one is stronger it
            // replaces the first, and 10.00012 (0.00006 away) joins its group.
            if (last == null || !Double.isFinite(lastKey) || Math.abs(key - lastKey) >= DEDUP_EPS_YEARS) {
                deduped.add(e);
                last = e;
                lastKey = key;
            } else {
                // Only a strictly stronger entry replaces the kept one, so on equal strength the
                // earlier-sorted entry stays.
                Entry prev = deduped.get(deduped.size() - 1);
                if (e.strength01 > prev.strength01) {
                    deduped.set(deduped.size() - 1, e);
                    last = e;
                    lastKey = key;
                }
            }
        }

        // Final order is strength descending, then offset key ascending. Example: strengths 0.9,
        // 0.9, 0.7 with keys 5.0, 3.0, 1.0 come out as (0.9, 3.0), (0.9, 5.0), (0.7, 1.0).
        deduped.sort((a, b) -> {
            int c = Double.compare(b.strength01, a.strength01);
            if (c != 0) return c;
            double ak;
            Double ae = a.planetTimeEpochYears;
            if (ae != null && Double.isFinite(ae)) ak = a.planetTime - ae;
            else ak = a.planetTime;
            double bk;
            Double be = b.planetTimeEpochYears;
            if (be != null && Double.isFinite(be)) bk = b.planetTime - be;
            else bk = b.planetTime;
            return Double.compare(ak, bk);
        });
        return deduped;
    }

    /**
     * NaN and both infinities map to 0.0, so +∞ counts as no strength rather than full strength.
     */
    private static double clamp01(double v) {
        if (!Double.isFinite(v)) return 0.0;
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }
}
