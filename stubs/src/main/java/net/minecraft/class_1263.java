// Stand-in for Minecraft 1.20.1 Inventory (intermediary class_1263).
package net.minecraft;

/** A fixed number of item stack slots. */
public interface class_1263 {
    /** size. */
    int method_5439();

    /** getStack(slot). */
    class_1799 method_5438(int slot);

    /** removeStack(slot, amount): takes up to amount items out of the slot and returns them. */
    class_1799 method_5434(int slot, int amount);

    /** Puts a stack into a slot. */
    void hostSetStack(int slot, class_1799 stack);
}
