// Stand-in for Minecraft 1.20.1 SpawnReason (intermediary class_3730).
package net.minecraft;

/** Why an entity spawns. */
public enum class_3730 {
    /** NATURAL. */
    field_16459;
}
