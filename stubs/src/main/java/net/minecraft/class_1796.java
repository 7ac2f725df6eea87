// Stand-in for Minecraft 1.20.1 ItemCooldownManager (intermediary class_1796).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Per-item use cooldowns of a player, counted in the player's ticks. */
public class class_1796 {
    private final Map<class_1792, Integer> ends = new HashMap<>();
    private int tick;

    /** isCoolingDown. */
    public boolean method_7904(class_1792 item) {
        return hostRemaining(item) > 0;
    }

    /** set(item, duration). */
    public void method_7906(class_1792 item, int duration) {
        ends.put(item, tick + duration);
    }

    /** Ticks left on the item's cooldown (0 when none). */
    public int hostRemaining(class_1792 item) {
        Integer end = ends.get(item);
        return end == null ? 0 : Math.max(0, end - tick);
    }

    public void hostTick() {
        tick++;
        ends.values().removeIf(end -> end <= tick);
    }
}
