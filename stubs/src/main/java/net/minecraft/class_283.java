// Stand-in for Minecraft 1.20.1 PostEffectPass (intermediary class_283).
package net.minecraft;

/** One pass of a post effect: a program drawn from one target into another. */
public class class_283 {
    private final class_280 program;
    private final String input;
    private final String output;

    public class_283(class_280 program, String input, String output) {
        this.program = program;
        this.input = input;
        this.output = output;
    }

    /** getProgram. */
    public class_280 method_1295() {
        return program;
    }

    public String hostInput() {
        return input;
    }

    public String hostOutput() {
        return output;
    }

    /** Draws the pass: binds the program, which uploads changed uniforms. */
    public void hostRender() {
        program.hostEnable();
    }
}
