// Stand-in for Minecraft 1.20.1 Block (intermediary class_2248).
package net.minecraft;

/** A block: its states (from {@code appendProperties}), its default state and placement. */
public class class_2248 extends class_4970 implements class_1935 {
    protected final class_2689<class_2248, class_2680> stateManager;
    private class_2680 defaultState;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        this.method_9515(builder);
        this.stateManager = builder.hostBuild(class_2680::new);
        this.method_9590(this.stateManager.method_11664());
    }

    /** A shape from pixel coordinates (16 per block); values beyond 0..16 are kept. */
    public static class_265 method_9541(double x1, double y1, double z1, double x2, double y2, double z2) {
        return class_259.method_1081(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
    }

    public class_2689<class_2248, class_2680> method_9595() {
        return stateManager;
    }

    public final class_2680 method_9564() {
        return defaultState;
    }

    protected final void method_9590(class_2680 state) {
        this.defaultState = state;
    }

    /** The state to place for that context; the default state. */
    public class_2680 method_9605(class_1750 ctx) {
        return method_9564();
    }

    /** The block's item (set by its BlockItem), or air. */
    @Override
    public class_1792 method_8389() {
        class_1792 item = class_1792.hostFromBlock(this);
        return item != null ? item : class_1802.field_8162;
    }

    /** The registry id, or null when not registered. */
    public class_2960 hostId() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return class_7923.field_41175.method_10223(id) == this ? id : null;
    }

    @Override
    public String toString() {
        class_2960 id = hostId();
        return "Block{" + (id != null ? id.toString() : getClass().getSimpleName()) + "}";
    }
}
