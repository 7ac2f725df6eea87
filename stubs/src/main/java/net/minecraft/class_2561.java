// Stand-in for Minecraft 1.20.1 Text (intermediary class_2561).
package net.minecraft;

/** Chat text, kept as its plain string; styles are not modelled. */
public interface class_2561 extends com.mojang.brigadier.Message, class_5348 {
    /** Literal text. */
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }

    @Override
    String getString();

    /** The same text as an ordered (renderable) text. */
    default class_5481 hostOrdered() {
        return class_5481.hostOf(getString());
    }
}
