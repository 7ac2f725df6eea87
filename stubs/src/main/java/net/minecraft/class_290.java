// Stand-in for Minecraft 1.20.1 VertexFormats (intermediary class_290).
package net.minecraft;

import java.util.List;

/** The vertex layouts in use. */
public final class class_290 {
    /** POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL (entity vertices). */
    public static final class_293 field_1580 = new class_293("position_color_texture_overlay_light_normal",
            List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));
    /** Block vertices (position, colour, texture, light, normal). */
    public static final class_293 hostBLOCK = new class_293("block", List.of("Position", "Color", "UV0", "UV2", "Normal"));
}
