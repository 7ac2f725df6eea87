// Stand-in for Minecraft 1.20.1 StructurePlacementData (intermediary class_3492).
package net.minecraft;

/** How a structure template is placed: mirror and rotation. */
public class class_3492 {
    private class_2415 mirror = class_2415.field_11302;
    private class_2470 rotation = class_2470.field_11467;

    public class_3492() {
    }

    /** setMirror. */
    public class_3492 method_15125(class_2415 mirror) {
        this.mirror = mirror;
        return this;
    }

    /** setRotation. */
    public class_3492 method_15123(class_2470 rotation) {
        this.rotation = rotation;
        return this;
    }

    /** setIgnoreEntities. */
    public class_3492 method_15133(boolean ignoreEntities) {
        return this;
    }

    public class_2415 hostMirror() {
        return mirror;
    }

    public class_2470 hostRotation() {
        return rotation;
    }
}
