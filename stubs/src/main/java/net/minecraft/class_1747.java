// Stand-in for Minecraft 1.20.1 BlockItem (intermediary class_1747).
package net.minecraft;

import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The item form of a block: using it on a block face places the block. */
public class class_1747 extends class_1792 {
    private static final Logger LOGGER = LoggerFactory.getLogger("BlockItem");
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        this.block = block;
        class_1792.hostPutBlockItem(block, this);
    }

    /** Places the block where the context says; returns whether it was placed. */
    @Override
    public boolean hostUseOnBlock(class_1750 ctx) {
        class_2680 there = ctx.hostWorld().method_8320(ctx.hostBlockPos());
        if (there != null && !there.method_26215() && !there.hostIsReplaceable()) {
            return false;
        }
        class_2680 state = block.method_9605(ctx);
        if (state == null) {
            return false;
        }
        // Unlike Minecraft's BlockItem, nothing checks for entities in the way or whether the
        // state can stand here, and no place sound plays.
        if (!ctx.hostWorld().method_8501(ctx.hostBlockPos(), state)) {
            return false;
        }
        class_2338 pos = ctx.hostBlockPos();
        class_238 box = state.hostOutlineShape(ctx.hostWorld(), pos).hostBounds();
        LOGGER.info("Placed {} at {}, {}, {}, outline {}", state, pos.method_10263(), pos.method_10264(), pos.method_10260(),
                box == null ? "empty" : String.format(Locale.ROOT, "x %.2f..%.2f, y %.2f..%.2f, z %.2f..%.2f",
                        box.field_1323, box.field_1320, box.field_1322, box.field_1325, box.field_1321, box.field_1324));
        class_1657 player = ctx.hostPlayer();
        if (player == null || !player.method_7337()) {
            ctx.hostStack().method_7934(1);
        }
        return true;
    }
}
