// Stand-in for Minecraft 1.20.1 BuiltinModelItemRenderer (intermediary class_756).
package net.minecraft;

/** The renderer of items drawn by code instead of a baked model; item renderers extend it. */
public class class_756 {
    /**
     * Takes no arguments here; the game's takes a block entity render dispatcher and an entity
     * model loader.
     */
    public class_756() {
    }
}
