// Stand-in for Minecraft 1.20.1 ShaderProgramSetupView (intermediary class_3679).
package net.minecraft;

/** A shader program as its users see it. */
public interface class_3679 {
    /** markUniformsDirty: the uniform values changed and must be uploaded before the next draw. */
    void method_1279();
}
