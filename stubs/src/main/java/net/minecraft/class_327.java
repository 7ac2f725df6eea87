// Stand-in for Minecraft 1.20.1 TextRenderer (intermediary class_327).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A fixed-width font: 9 pixels high, 6 pixels per character. */
public class class_327 {
    private static final int CHAR_WIDTH = 6;

    /** fontHeight. */
    public final int field_2000 = 9;

    /** The width of a string in pixels. */
    public int hostWidth(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    /** wrapLines: the text split into lines at most maxWidth wide, breaking at spaces (or inside long words). */
    public List<class_5481> method_1728(class_5348 text, int maxWidth) {
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        String all = text == null ? "" : text.getString();
        for (String paragraph : all.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > maxChars) {
                    if (line.length() > 0) {
                        lines.add(class_5481.hostOf(line.toString()));
                        line.setLength(0);
                    }
                    lines.add(class_5481.hostOf(word.substring(0, maxChars)));
                    word = word.substring(maxChars);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
                    lines.add(class_5481.hostOf(line.toString()));
                    line.setLength(0);
                } else if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(class_5481.hostOf(line.toString()));
        }
        return lines;
    }
}
