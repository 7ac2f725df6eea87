// Stand-in for Minecraft 1.20.1 Hand (intermediary class_1268).
package net.minecraft;

/** The main hand and the off hand. */
public enum class_1268 {
    field_5808,
    field_5810;
}
