// Stand-in for Minecraft 1.20.1 ShapeContext (intermediary class_3726).
package net.minecraft;

/** Who asks for a shape: an entity, or nobody. */
public interface class_3726 {
    /** The entity asking, or null. */
    class_1297 hostEntity();

    static class_3726 hostAbsent() {
        return () -> null;
    }

    static class_3726 hostOf(class_1297 entity) {
        return () -> entity;
    }
}
