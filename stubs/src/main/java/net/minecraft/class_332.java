// Stand-in for Minecraft 1.20.1 DrawContext (intermediary class_332).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** What the HUD draws in one frame: the text strings, in drawing order. */
public class class_332 {
    private final int scaledWidth;
    private final int scaledHeight;
    private final List<String> texts = new ArrayList<>();

    public class_332(int scaledWidth, int scaledHeight) {
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    /** getScaledWindowWidth. */
    public int method_51421() {
        return scaledWidth;
    }

    /** getScaledWindowHeight. */
    public int method_51443() {
        return scaledHeight;
    }

    /** drawTextWithShadow(renderer, text, x, y, color): returns the x after the text. */
    public int method_35720(class_327 textRenderer, class_5481 text, int x, int y, int color) {
        String s = text == null ? "" : text.hostString();
        texts.add(s);
        return x + textRenderer.hostWidth(s) + 1;
    }

    /** The strings drawn so far. */
    public List<String> hostTexts() {
        return new ArrayList<>(texts);
    }
}
