// Stand-in for Fabric Loader's implementation (FabricLoaderImpl), configured by the launcher.
package net.fabricmc.loader.impl;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/** The loader instance: the launcher's list of loaded mod ids, the config folder and the side. */
public final class HostLoader implements FabricLoader {
    private static volatile HostLoader instance;

    private final Path configDir;
    private final Set<String> loadedModIds;
    private final EnvType environmentType;

    private HostLoader(Path gameDir, Set<String> loadedModIds, EnvType environmentType) {
        this.configDir = gameDir.resolve("config");
        this.loadedModIds = loadedModIds;
        this.environmentType = environmentType;
    }

    /**
     * Sets up the loader: game folder (its {@code config} folder is created), the ids of the loaded mods (the
     * launcher's list, with minecraft, java, fabricloader, fabric-api and geckolib) and the side.
     */
    public static void hostSetup(Path gameDir, Set<String> loadedModIds, boolean client) {
        HostLoader loader = new HostLoader(gameDir, loadedModIds, client ? EnvType.CLIENT : EnvType.SERVER);
        try {
            Files.createDirectories(loader.configDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create config folder " + loader.configDir, e);
        }
        instance = loader;
    }

    /** The instance {@link FabricLoader#getInstance()} returns. */
    public static FabricLoader hostInstance() {
        HostLoader loader = instance;
        if (loader == null) {
            throw new IllegalStateException("FabricLoader used before HostLoader.hostSetup was called");
        }
        return loader;
    }

    @Override
    public boolean isModLoaded(String id) {
        return loadedModIds.contains(id);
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
