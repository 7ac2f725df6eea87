// Stand-in for Minecraft 1.20.1 FluidState (intermediary class_3610).
package net.minecraft;

/** The fluid in a block: none, or a fluid id (lava). */
public final class class_3610 {
    public static final class_3610 hostEmpty = new class_3610(null, 0.0F);
    public static final class_3610 hostLava = new class_3610(new class_2960("lava"), 8.0F / 9.0F);

    private final class_2960 fluid;
    private final float height;

    private class_3610(class_2960 fluid, float height) {
        this.fluid = fluid;
        this.height = height;
    }

    public boolean method_15769() {
        return fluid == null;
    }

    /** Whether the fluid is in that fluid tag. */
    public boolean hostIsIn(class_6862<?> tag) {
        return fluid != null && tag.hostContains(fluid);
    }

    /** The fluid id, or null when empty. */
    public class_2960 hostFluid() {
        return fluid;
    }

    /** The height of the fluid surface in the block (0..1). */
    public float hostHeight() {
        return height;
    }

    @Override
    public String toString() {
        return fluid == null ? "empty" : fluid.toString();
    }
}
