// Stand-in for Fabric Loader's implementation (FabricLoaderImpl), configured by the launcher.
package net.fabricmc.loader.impl;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/** The loader instance: the launcher's list of loaded mod ids, the game folder and the side. */
public final class HostLoader implements FabricLoader {
    /** Mod ids present in every game the host starts. */
    private static final Set<String> ALWAYS_LOADED = Set.of("minecraft", "java", "fabricloader", "fabric-api", "geckolib");

    private static volatile HostLoader instance;

    private final Path gameDir;
    private final Path configDir;
    private final Set<String> loadedModIds;
    private final EnvType environmentType;

    private HostLoader(Path gameDir, Set<String> loadedModIds, EnvType environmentType) {
        this.gameDir = gameDir;
        this.configDir = gameDir.resolve("config");
        this.loadedModIds = loadedModIds;
        this.environmentType = environmentType;
    }

    /**
     * Sets up the loader: game folder (its {@code config} folder is created), the ids of the loaded mods
     * (minecraft, java, fabricloader, fabric-api and geckolib are always added) and the side.
     */
    public static FabricLoader hostSetup(Path gameDir, Set<String> loadedModIds, boolean client) {
        Path dir = gameDir.toAbsolutePath().normalize();
        Set<String> ids = new TreeSet<>(ALWAYS_LOADED);
        ids.addAll(loadedModIds);
        HostLoader loader = new HostLoader(dir, Collections.unmodifiableSet(ids), client ? EnvType.CLIENT : EnvType.SERVER);
        try {
            Files.createDirectories(loader.configDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create config folder " + loader.configDir, e);
        }
        instance = loader;
        return loader;
    }

    /** The instance {@link FabricLoader#getInstance()} returns. */
    public static FabricLoader hostInstance() {
        HostLoader loader = instance;
        if (loader == null) {
            throw new IllegalStateException("FabricLoader used before HostLoader.hostSetup was called");
        }
        return loader;
    }

    /** The ids of the loaded mods, sorted. */
    public Set<String> hostLoadedModIds() {
        return loadedModIds;
    }

    @Override
    public boolean isModLoaded(String id) {
        return loadedModIds.contains(id);
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return configDir;
    }

    @Override
    public EnvType getEnvironmentType() {
        return environmentType;
    }
}
