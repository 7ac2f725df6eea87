// Stand-in for Fabric Loader's ClientModInitializer (net.fabricmc.api.ClientModInitializer).
package net.fabricmc.api;

/** The {@code client} entrypoint of a mod, run after every {@code main} entrypoint on a client. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
