// Stand-in for Minecraft 1.20.1 StatusEffect (intermediary class_1291).
package net.minecraft;

/** A status effect type; its name is its id in the STATUS_EFFECT registry. */
public class class_1291 {
    public class_1291(int color) {
    }
}
