// Stand-in for Minecraft 1.20.1 Heightmap (intermediary class_2902).
package net.minecraft;

import java.util.function.Predicate;

/** Heightmaps; here they are computed by scanning a column when asked. */
public class class_2902 {
    /** Heightmap.Type: which blocks count as the top of a column. */
    public enum class_2903 {
        /** WORLD_SURFACE: any non-air block. */
        field_13202(state -> !state.method_26215()),
        /** MOTION_BLOCKING_NO_LEAVES: blocks that stop movement or hold a fluid, except leaves. */
        field_13203(state -> (state.method_51366() || !state.method_26227().method_15769())
                && !state.method_26164(class_3481.field_15503));

        private final Predicate<class_2680> blocks;

        class_2903(Predicate<class_2680> blocks) {
            this.blocks = blocks;
        }

        /** True when the state counts as a top block for this heightmap. */
        public boolean hostCounts(class_2680 state) {
            return blocks.test(state);
        }
    }
}
