/*
 * Keeps the client settings in a volatile Data object, reads and writes them as pretty-printed
 * JSON in client.json through Gson, and pushes the sun-scaling toggle to
 * AstrocraftDiameterScaleSync. loadAndApply first installs the loaded data and then calls
 * applyToRuntime, so the toggle always reflects the freshly loaded values. A save writes a sibling
 * temp file and then moves it over the target. A session-only Moon deScaling override sits beside
 * the saved flag; save only serializes data, so the override is never written to the file.
 */
package com.ixvitor.plaguedsuneclipse.client.config;

import com.ixvitor.plaguedsuneclipse.client.AstrocraftDiameterScaleSync;
import com.ixvitor.plaguedsuneclipse.config.PseConfigPaths;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class PseClientConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/Config");
    /**
     * serializeSpecialFloatingPointValues lets NaN or Infinity in the cached Double fields be
     * written out instead of making Gson throw.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();

    private static final String FILE_NAME = "client.json";

    /**
     * Default filename for the Background Seeder world state.
     */
    private static final String DEFAULT_SEEDER_STATE_FILE = "seederstate.json";

    private PseClientConfig() {}

    /**
     * Serialized client config segment that is stored in client.json.
     */
    @Environment(EnvType.CLIENT)
    public static final class Data {
        public boolean enableSolarApocalypseSunScaling = true;

        public boolean enableMoonDeScaling = true;

        public boolean ritualTweaksHaveBackup = false;
        public int ritualTweaksBackupDiameterScale = 0;
        public boolean ritualTweaksBackupMoonDeScaling = true;
        public boolean ritualTweaksBackupSunScaling = true;

        public int ritualAstrocraftDiameterScale = 18;
        public boolean ritualSunDescaleMode = true;
        public int ritualSunDescaleDiameterScale = 1;

        public boolean enableRitualPostEffect = true;
        public boolean enableRitualWorldBubble = true;

        /**
         * Boxed so an unset value stays null rather than 0.0; Gson by default omits null fields,
         * so these are absent from client.json until set.
         */
        public Double cachedSolarLockPlanetTime = null;
        public Double cachedSolarLockStrength = null;
        public Double cachedSolarLockThreshold = null;
        public Double cachedLunarLockPlanetTime = null;
        public Double cachedLunarLockStrength = null;
        public Double cachedLunarLockThreshold = null;

        public boolean backgroundSeederEnabled = false;
        public int activeSearchMinFps = 60;
        public int backgroundSeederMinFps = 60;
        public int backgroundSeederTargetPerKind = 1;
        public int backgroundSeederAfkSeconds = 30;

        /**
         * Filename of the Background Seeder world state.
         */
        public String backgroundSeederStateFile = DEFAULT_SEEDER_STATE_FILE;


    }


    /**
     * Not referenced by Data, so save does not write it to client.json; the four ScanCursor fields
     * start as null until assigned.
     */
    @Environment(EnvType.CLIENT)
    public static final class BackgroundSeederWorldState {
        public int desiredDiameterScale = 18;
        public boolean sizeSyncEnabled = true;

        public int foundSolar = 0;
        public int foundLunar = 0;

        public boolean ritualTriggered = false;

        public ScanCursor normalSolar;
        public ScanCursor normalLunar;
        public ScanCursor ritualSolar;
        public ScanCursor ritualLunar;

        @Environment(EnvType.CLIENT)
        public static final class ScanCursor {
            public boolean initialized = false;

            public double centerTime;
            public double halfWindowYears;
            public double stepYears;
            public int index = 0;
            public int totalSteps = 0;
            public double bestTime;
            public double bestStrength;
            public int sweepParity;
            public double lastSampleTime;
            public double lastSampleStrength;
            public double lastSweepBestStrength;
            public int noImproveSweeps = 0;
        }
    }

    /**
     * get returns this live object, not a copy, so changes made to it are exactly what save
     * serializes.
     */
    private static volatile Data data = new Data();

    // Runtime-only override. When true/false, this override takes precedence over the saved config value.
    // When null, we fall back to data.enableMoonDeScaling.
    private static volatile Boolean runtimeMoonDeScalingOverride = null;

    public static Data get() {
        return data;
    }

    /**
     * Resolve whether Moon deScaling is enabled for the current session.
     * This allows ritual tweaks to temporarily override deScaling without overwriting the user's saved preference.
     */
    public static boolean isMoonDeScalingEnabled() {
        // The volatile field is read once into a local, so a clear on another thread between the
        // null check and the unboxing cannot cause a NullPointerException.
        Boolean override = runtimeMoonDeScalingOverride;
        if (override != null) return override.booleanValue();
        return get().enableMoonDeScaling;
    }

    public static Boolean getRuntimeMoonDeScalingOverride() {
        return runtimeMoonDeScalingOverride;
    }

    public static void setRuntimeMoonDeScalingOverride(boolean enabled) {
        runtimeMoonDeScalingOverride = enabled;
    }

    /**
     * Passing null here clears the override, with the same effect as
     * clearRuntimeMoonDeScalingOverride.
     */
    public static void setRuntimeMoonDeScalingOverride(Boolean enabled) {
        runtimeMoonDeScalingOverride = enabled;
    }

    public static void clearRuntimeMoonDeScalingOverride() {
        runtimeMoonDeScalingOverride = null;
    }

    public static void loadAndApply() {
        // On a successful parse, load returns the object without storing it, so this assignment is
        // what installs it before applyToRuntime reads get().
        data = load();
        applyToRuntime();
    }

    public static void applyToRuntime() {
        try {
            // Failures are logged and not rethrown, so a broken sync still leaves the config
            // loaded.
            AstrocraftDiameterScaleSync.setEnabled(get().enableSolarApocalypseSunScaling);
        } catch (Exception e) {
            LOGGER.warn("Failed to apply diameterScale sync toggle", e);
        }
    }

    public static void save() {
        Path path = getConfigPath();
        try {
            Files.createDirectories(path.getParent());
            // For example, client.json becomes client.json.tmp in the same directory, which keeps
            // the move on one file system as ATOMIC_MOVE requires.
            Path tmpPath = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tmpPath)) {
                GSON.toJson(data, writer);
            }
            moveTempIntoPlace(tmpPath, path);
        } catch (IOException e) {
            LOGGER.warn("Failed to save client config to {}", path, e);
        }
    }

    private static void moveTempIntoPlace(Path tmpPath, Path path) throws IOException {
        try {
            Files.move(
                    tmpPath,
                    path,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (AtomicMoveNotSupportedException ignored) {
            // Used when the file system can't move atomically; any other IOException passes up to
            // save, which logs it.
            Files.move(tmpPath, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * save already logs IOException; this wrapper also swallows runtime exceptions, so load's
     * recovery paths still return their defaults.
     */
    private static void saveSilently() {
        try {
            save();
        } catch (Exception ignored) {
        }
    }

    public static Data load() {
        Path path = getConfigPath();
        // On first run, defaults are written so a file exists; data is assigned before save
        // because save serializes that field, not a parameter.
        if (!Files.isRegularFile(path)) {
            Data defaults = new Data();
            data = defaults;
            save();
            return defaults;
        }

        try (Reader reader = Files.newBufferedReader(path)) {
            Data loaded = GSON.fromJson(reader, Data.class);
            // Gson returns null for an empty file; data is again set first so saveSilently writes
            // these defaults.
            if (loaded == null) {
                loaded = new Data();
                data = loaded;
                saveSilently();
            }

            // Only the parsed branch is sanitized, because a fresh Data already holds valid
            // values.
            sanitize(loaded);
            return loaded;
        } catch (JsonSyntaxException e) {
            LOGGER.warn("Client config at {} is invalid/truncated; resetting to defaults", path);
            Data defaults = new Data();
            data = defaults;
            saveSilently();
            return defaults;
        } catch (Exception e) {
            LOGGER.warn("Failed to load client config from {} (using defaults)", path, e);
            Data defaults = new Data();
            data = defaults;
            return defaults;
        }
    }

    private static void sanitize(Data cfg) {
        if (cfg == null) return;

        // A null or blank name falls back to the default and returns early, since there is nothing
        // left to migrate.
        if (cfg.backgroundSeederStateFile == null || cfg.backgroundSeederStateFile.isBlank()) {
            cfg.backgroundSeederStateFile = DEFAULT_SEEDER_STATE_FILE;
            return;
        }

        // Migrate older default to the new filename scheme.
        if ("plaguedsuneclipse.seederstate.json".equals(cfg.backgroundSeederStateFile)) {
            cfg.backgroundSeederStateFile = DEFAULT_SEEDER_STATE_FILE;
        }
    }

    private static Path getConfigPath() {
        return PseConfigPaths.resolveInModConfigDir(FILE_NAME, "plaguedsuneclipse.client.json");
    }

    }
