// Stand-in for Minecraft 1.20.1 SpreadableBlock (intermediary class_2500), used for the grass block.
package net.minecraft;

/** Grass-like block: turns to dirt on a random tick when an opaque block covers it. */
public class class_2500 extends class_2248 {
    public class_2500(class_4970.class_2251 settings) {
        super(settings);
    }

    @Override
    public void method_9514(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {
        class_2680 above = world.method_8320(pos.hostUp());
        if (above != null && above.hostIsOpaque()) {
            world.method_8501(pos, class_2246.field_10566.method_9564());
        }
    }
}
