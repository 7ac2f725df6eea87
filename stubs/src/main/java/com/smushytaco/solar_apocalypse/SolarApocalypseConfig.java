// Stand-in for Solar Apocalypse's config, file <configDir>/solar_apocalypse.json.
package com.smushytaco.solar_apocalypse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;
import org.slf4j.LoggerFactory;

/**
 * The apocalypse's phases (by world day), its heat layers and its sun sizes. Written with defaults when the file is
 * absent and read again when the file changes.
 */
public class SolarApocalypseConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static SolarApocalypseConfig current;
    private static FileTime currentStamp;
    private static long lastCheckNanos;

    /** From this day on: grass dies, exposed players burn, clouds fade. */
    private double phaseOneDay = 1.0;
    private double phaseOneSunSizeMultiplier = 1.5;
    private double phaseOneLightningMultiplier = 2.0;
    /** From this day on, in addition: the sun turns the ground under exposed entities to lava. */
    private double phaseTwoDay = 3.0;
    private double phaseTwoSunSizeMultiplier = 2.0;
    private double phaseTwoLightningMultiplier = 4.0;
    /** Seconds the sun takes to grow to a new size. */
    private double sunSizeTransitionTime = 5.0;
    private List<HeatLayer> heatLayers = new ArrayList<>(List.of(new HeatLayer(1.0, 160, 1.5), new HeatLayer(4.0, 90, 2.5)));

    /**
     * From {@code day} on, by day, everything at or above {@code height} burns, sky or not.
     */
    public static class HeatLayer {
        private double day;
        private int height;
        private double sunSizeMultiplier;

        public HeatLayer(double day, int height, double sunSizeMultiplier) {
            this.day = day;
            this.height = height;
            this.sunSizeMultiplier = sunSizeMultiplier;
        }

        public int getHeight() {
            return height;
        }

        public double getSunSizeMultiplier() {
            return sunSizeMultiplier;
        }
    }

    public double getPhaseOneDay() {
        return phaseOneDay;
    }

    public double getPhaseOneSunSizeMultiplier() {
        return phaseOneSunSizeMultiplier;
    }

    public double getPhaseOneLightningMultiplier() {
        return phaseOneLightningMultiplier;
    }

    public double getPhaseTwoDay() {
        return phaseTwoDay;
    }

    public double getPhaseTwoSunSizeMultiplier() {
        return phaseTwoSunSizeMultiplier;
    }

    public double getPhaseTwoLightningMultiplier() {
        return phaseTwoLightningMultiplier;
    }

    public double getSunSizeTransitionTime() {
        return sunSizeTransitionTime;
    }

    public List<HeatLayer> getHeatLayers() {
        return heatLayers == null ? List.of() : heatLayers;
    }

    /** The heat layer in effect on the given day (the last one whose day has come), or null. */
    public HeatLayer heatLayerOn(double day) {
        HeatLayer found = null;
        for (HeatLayer layer : getHeatLayers()) {
            if (layer != null && layer.day <= day && (found == null || layer.day >= found.day)) {
                found = layer;
            }
        }
        return found;
    }

    /** The settings in use; the file is looked at again at most once a second. */
    public static synchronized SolarApocalypseConfig get() {
        long now = System.nanoTime();
        if (current != null && now - lastCheckNanos < 1_000_000_000L) {
            return current;
        }
        lastCheckNanos = now;
        Path file = FabricLoader.getInstance().getConfigDir().resolve("solar_apocalypse.json");
        try {
            if (!Files.isRegularFile(file)) {
                current = new SolarApocalypseConfig();
                Files.createDirectories(file.getParent());
                try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    GSON.toJson(current, w);
                }
                currentStamp = Files.getLastModifiedTime(file);
                return current;
            }
            FileTime stamp = Files.getLastModifiedTime(file);
            if (current == null || !stamp.equals(currentStamp)) {
                try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    SolarApocalypseConfig read = GSON.fromJson(r, SolarApocalypseConfig.class);
                    current = read != null ? read : new SolarApocalypseConfig();
                }
                currentStamp = stamp;
            }
        } catch (IOException | RuntimeException e) {
            LoggerFactory.getLogger("SolarApocalypse").warn("could not read {}: {}", file, e.toString());
            if (current == null) {
                current = new SolarApocalypseConfig();
            }
        }
        return current;
    }
}
