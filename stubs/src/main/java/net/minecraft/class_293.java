// Stand-in for Minecraft 1.20.1 VertexFormat (intermediary class_293).
package net.minecraft;

import java.util.List;

/** A vertex layout: a name and the element names each vertex carries. */
public class class_293 {
    private final String name;
    private final List<String> elements;

    public class_293(String name, List<String> elements) {
        this.name = name;
        this.elements = List.copyOf(elements);
    }

    @Override
    public String toString() {
        return name + elements;
    }

    /** DrawMode: how vertices form primitives. */
    public enum class_5596 {
        /** TRIANGLES. */
        field_27379,
        /** QUADS. */
        hostQUADS
    }
}
