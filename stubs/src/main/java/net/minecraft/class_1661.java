// Stand-in for Minecraft 1.20.1 PlayerInventory (intermediary class_1661).
package net.minecraft;

/** A player's 36 main slots (0-8 the hotbar), 4 armor slots (36-39) and the off hand (40). */
public class class_1661 implements class_1263 {
    public static final int MAIN_SIZE = 36;
    public static final int OFF_HAND_SLOT = 40;

    private final class_1799[] slots = new class_1799[41];
    /** The selected hotbar slot. */
    public int hostSelectedSlot;

    public class_1661() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = class_1799.field_8037;
        }
    }

    @Override
    public int method_5439() {
        return slots.length;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : class_1799.field_8037;
    }

    @Override
    public void hostSetStack(int slot, class_1799 stack) {
        if (slot >= 0 && slot < slots.length) {
            slots[slot] = stack == null ? class_1799.field_8037 : stack;
        }
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_1799 stack = method_5438(slot);
        if (stack.method_7960() || amount <= 0) {
            return class_1799.field_8037;
        }
        int taken = Math.min(amount, stack.hostCount());
        class_1799 result = stack.method_7972();
        result.hostSetCount(taken);
        stack.method_7934(taken);
        if (stack.method_7960()) {
            slots[slot] = class_1799.field_8037;
        }
        return result;
    }

    /** The stack in the selected hotbar slot. */
    public class_1799 hostMainHandStack() {
        // Indexes directly, so an out-of-range selected slot throws; Minecraft gives an empty
        // stack then.
        return slots[hostSelectedSlot];
    }

    /** insertStack: fills stacks of the same item, then empty main slots; true when some items went in. */
    public boolean method_7394(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        int before = stack.hostCount();
        for (int i = 0; i < MAIN_SIZE && !stack.method_7960(); i++) {
            class_1799 slot = slots[i];
            // Stacks match by item alone here, and the main slots are tried in order; Minecraft's
            // PlayerInventory also compares NBT and tries the selected slot and the off hand
            // first.
            if (!slot.method_7960() && slot.method_7909() == stack.method_7909() && slot.hostCount() < slot.hostMaxCount()) {
                int moved = Math.min(stack.hostCount(), slot.hostMaxCount() - slot.hostCount());
                slot.hostSetCount(slot.hostCount() + moved);
                stack.method_7934(moved);
            }
        }
        for (int i = 0; i < MAIN_SIZE && !stack.method_7960(); i++) {
            if (slots[i].method_7960()) {
                int moved = Math.min(stack.hostCount(), stack.hostMaxCount());
                class_1799 copy = stack.method_7972();
                copy.hostSetCount(moved);
                slots[i] = copy;
                stack.method_7934(moved);
            }
        }
        return stack.method_7960() || stack.hostCount() < before;
    }
}
