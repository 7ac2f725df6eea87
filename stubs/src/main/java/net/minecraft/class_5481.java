// Stand-in for Minecraft 1.20.1 OrderedText (intermediary class_5481).
package net.minecraft;

/** A renderable run of text, kept as its plain string. */
@FunctionalInterface
public interface class_5481 {
    /** The plain string this text draws. */
    String hostString();

    static class_5481 method_30747(String string, class_2583 style) {
        return hostOf(string);
    }

    static class_5481 hostOf(String string) {
        String s = string == null ? "" : string;
        return () -> s;
    }
}
