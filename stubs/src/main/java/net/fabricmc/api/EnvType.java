// Stand-in for Fabric Loader's EnvType (net.fabricmc.api.EnvType).
package net.fabricmc.api;

/** The side a game instance runs: the client (with a screen) or a dedicated server. */
public enum EnvType {
    CLIENT,
    SERVER
}
