// Stand-in for Fabric Loader's ModInitializer (net.fabricmc.api.ModInitializer).
package net.fabricmc.api;

/** The {@code main} entrypoint of a mod, run on both sides. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
