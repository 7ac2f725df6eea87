// Stand-in for Minecraft 1.20.1 BlockItem (intermediary class_1747).
package net.minecraft;

/** The item form of a block: using it on a block face places the block. */
public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        this.block = block;
        class_1792.hostPutBlockItem(block, this);
    }

    public class_2248 hostBlock() {
        return block;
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
        if (!ctx.hostWorld().method_8501(ctx.hostBlockPos(), state)) {
            return false;
        }
        class_1657 player = ctx.hostPlayer();
        if (player == null || !player.method_7337()) {
            ctx.hostStack().method_7934(1);
        }
        return true;
    }
}
