// Stand-in for Minecraft 1.20.1 Item (intermediary class_1792).
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An item type. Food items are eaten in one step when used. */
public class class_1792 implements class_1935 {
    private static final Map<class_2248, class_1792> BLOCK_ITEMS = new ConcurrentHashMap<>();

    private final int maxCount;
    private final boolean food;

    public class_1792(class_1793 settings) {
        this.maxCount = settings.maxCount;
        this.food = settings.food;
    }

    /** The item of a block (its BlockItem), or null. */
    public static class_1792 hostFromBlock(class_2248 block) {
        return BLOCK_ITEMS.get(block);
    }

    static void hostPutBlockItem(class_2248 block, class_1792 item) {
        BLOCK_ITEMS.putIfAbsent(block, item);
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    /**
     * use: a food item is eaten at once through {@code user.eatFood(world, stack)} and consumed; other items pass.
     */
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        if (food) {
            class_1799 rest = user.method_18866(world, stack);
            return class_1271.method_22428(rest);
        }
        return class_1271.method_22430(stack);
    }

    /**
     * Uses the item on a block face (the host's useOnBlock); returns whether something happened. Plain items do
     * nothing; BlockItem places its block.
     */
    public boolean hostUseOnBlock(class_1750 ctx) {
        return false;
    }

    public int hostMaxCount() {
        return maxCount;
    }

    /** Item.Settings. */
    public static class class_1793 {
        protected int maxCount = 64;
        protected boolean food;

        public class_1793() {
        }

        public class_1793 hostMaxCount(int count) {
            if (count < 1 || count > 64) {
                throw new IllegalArgumentException("max count " + count);
            }
            this.maxCount = count;
            return this;
        }

        /** Makes the item a food (eaten on use). */
        public class_1793 hostFood() {
            this.food = true;
            return this;
        }
    }
}
