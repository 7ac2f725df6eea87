// Stand-in for Fabric Loader's FabricLoader (net.fabricmc.loader.api.FabricLoader).
package net.fabricmc.loader.api;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.HostLoader;

import java.nio.file.Path;

/** What the loader tells mods: which mods are loaded, the config folder, the side. */
public interface FabricLoader {
    /** The loader set up by the launcher ({@link HostLoader#hostSetup}). */
    static FabricLoader getInstance() {
        return HostLoader.hostInstance();
    }

    boolean isModLoaded(String id);

    Path getConfigDir();

    EnvType getEnvironmentType();
}
