/*
 * Builds file paths inside a per-mod folder under the Fabric config directory and, before
 * returning one, moves an older file from the config root into place when the new file is absent.
 * resolveInModConfigDir first creates the folder through getModConfigDir, then runs the migration,
 * so the caller's path may already hold a migrated file. Failures while creating folders or moving
 * files are logged and swallowed, so callers still get the target path even when nothing moved.
 */
package com.ixvitor.plaguedsuneclipse.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PseConfigPaths {
	private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/ConfigPaths");
	private static final String MOD_CONFIG_FOLDER = "plaguedsuneclipse";

	private PseConfigPaths() {
	}

	/**
	 * Runs the directory creation on every call; a failure is only logged, so the returned path
	 * may not exist on disk.
	 */
	public static Path getModConfigDir() {
		Path dir = FabricLoader.getInstance().getConfigDir().resolve(MOD_CONFIG_FOLDER);
		try {
			Files.createDirectories(dir);
		} catch (Exception e) {
			LOGGER.warn("Failed to create mod config dir {}", dir, e);
		}
		return dir;
	}

	/**
	 * Resolves a config file name into the unified mod config directory.
	 * Migrates from legacy paths in config root if the consolidated file is missing.
	 */
	public static Path resolveInModConfigDir(String fileName, String... legacyRelativePaths) {
		Path target = getModConfigDir().resolve(fileName);
		migrateFromLegacyPaths(target, legacyRelativePaths);
		return target;
	}

	/**
	 * An existing target always wins. Otherwise only the first listed legacy entry that is a
	 * regular file is moved, and any later entries stay where they are.
	 */
	private static void migrateFromLegacyPaths(Path target, String... legacyRelativePaths) {
		try {
			if (Files.isRegularFile(target)) {
				return;
			}
			Path configDir = FabricLoader.getInstance().getConfigDir();
			if (legacyRelativePaths == null) {
				return;
			}
			for (String relative : legacyRelativePaths) {
				if (relative == null || relative.isBlank()) {
					continue;
				}
				Path legacy = configDir.resolve(relative);
				if (!Files.isRegularFile(legacy)) {
					continue;
				}
				Files.createDirectories(target.getParent());
				try {
					Files.move(legacy, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				} catch (Exception ignored) {
					Files.move(legacy, target, StandardCopyOption.REPLACE_EXISTING);
				}
				return;
			}
		} catch (Exception e) {
			LOGGER.warn("Failed to migrate legacy config file(s) to {}", target, e);
		}
	}
}
