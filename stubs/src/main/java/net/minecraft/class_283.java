// Stand-in for Minecraft 1.20.1 PostEffectPass (intermediary class_283).
package net.minecraft;

/** One pass of a post effect: its program. */
public class class_283 {
    private final class_280 program;

    public class_283(class_280 program) {
        this.program = program;
    }

    /** getProgram. */
    public class_280 method_1295() {
        return program;
    }
}
