// Stand-in for Minecraft 1.20.1 Text (intermediary class_2561).
package net.minecraft;

/** Chat text, kept as its plain string; styles are not modelled. */
public interface class_2561 extends class_5348 {
    /** Literal text. */
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }
}
