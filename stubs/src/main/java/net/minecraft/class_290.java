// Stand-in for Minecraft 1.20.1 VertexFormats (intermediary class_290).
package net.minecraft;

/** The vertex layouts in use. */
public final class class_290 {
    /** POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL (entity vertices). */
    public static final class_293 field_1580 = new class_293();
}
