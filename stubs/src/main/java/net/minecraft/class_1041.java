// Stand-in for Minecraft 1.20.1 Window (intermediary class_1041).
package net.minecraft;

/** The game window: a framebuffer size and a GUI scale; the scaled size is what the HUD lays out in. */
public class class_1041 {
    private final int framebufferWidth;
    private final int framebufferHeight;
    private final int scaleFactor;

    public class_1041(int framebufferWidth, int framebufferHeight, int scaleFactor) {
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
        this.scaleFactor = scaleFactor;
    }

    /** getScaledWidth. */
    public int method_4486() {
        return (int) Math.ceil(framebufferWidth / (double) scaleFactor);
    }

    public int hostScaledHeight() {
        return (int) Math.ceil(framebufferHeight / (double) scaleFactor);
    }

    public int hostFramebufferWidth() {
        return framebufferWidth;
    }

    public int hostFramebufferHeight() {
        return framebufferHeight;
    }
}
