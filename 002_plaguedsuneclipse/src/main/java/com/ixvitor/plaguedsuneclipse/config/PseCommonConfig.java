package com.ixvitor.plaguedsuneclipse.config;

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
 * Simple JSON-backed config manager for Plagued Sun Eclipse.
 *
 * <p>Stored in {@code config/plaguedsuneclipse/common.json}.
 */
public final class PseCommonConfig {
	private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/Config");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE_NAME = "common.json";

	/**
	 * Reload swaps the whole Data in one volatile write, so readers of get() see the new instance
	 * as soon as it is assigned; fields are not updated piecemeal.
	 */
	private static volatile Data data = new Data();

	private PseCommonConfig() {
	}

	public static final class Data {
		/** Whether to send debug text messages. */
		public boolean enableDebugText = false;

		/** Enable worm logging. */
		public boolean enableWormLogging = false;

		/** Shared ritual totality threshold. */
		public double ritualTotalityThreshold = 0.999999;

		/** Standalone Solar Apocalypse suppression threshold; default is effectively exact 1.0 totality. */
		public double solarApocalypseTotalityThreshold = 0.999999;

		/** Number of ticks each neepmeat orbits before being consumed. */
		public int neepMeatSwallowOrbitTicks = 200;

		/** Orbit radius in blocks. */
		public double neepMeatSwallowOrbitRadius = 6.0;

		/** Maximum orbit speed. */
		public double neepMeatSwallowOrbitMaxSpeed = 6.0;

		/** Chance (0-100) to infect from contagious flesh. */
		public int contagionContagiousFleshInfectionChance = 100;

		/** Chance (0-100) to infect from rotten flesh. */
		public int contagionRottenFleshInfectionChance = 15;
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
			// Must be assigned before save(), because save() serializes the static field, not this
			// local; otherwise the file would get the previous values.
			data = defaults;
			save();
			return defaults;
		}

		try (Reader r = Files.newBufferedReader(path)) {
			Data loaded = GSON.fromJson(r, Data.class);
			// An empty file makes Gson return null, so it falls back to defaults. Keys missing
			// from the file keep the field initializers shown in Data.
			return loaded != null ? loaded : new Data();
		} catch (Throwable t) {
			LOGGER.warn("Failed to load common config from {} (using defaults)", path, t);
			return new Data();
		}
	}

	private static Path getConfigPath() {
		// The first call moves the legacy root-level file into the mod folder if the new file does
		// not exist yet.
		return PseConfigPaths.resolveInModConfigDir(FILE_NAME, "plaguedsuneclipse.common.json");
	}
}
