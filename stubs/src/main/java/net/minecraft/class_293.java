// Stand-in for Minecraft 1.20.1 VertexFormat (intermediary class_293).
package net.minecraft;

/** A vertex layout (the stand-in keeps nothing of it). */
public class class_293 {
    /** DrawMode: how vertices form primitives. */
    public enum class_5596 {
        /** TRIANGLES. */
        field_27379
    }
}
