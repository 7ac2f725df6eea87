// Stand-in for Minecraft 1.20.1 ShapeContext (intermediary class_3726).
package net.minecraft;

/** Who asks for a shape: here always nobody. */
public interface class_3726 {
    static class_3726 hostAbsent() {
        return new class_3726() {
        };
    }
}
