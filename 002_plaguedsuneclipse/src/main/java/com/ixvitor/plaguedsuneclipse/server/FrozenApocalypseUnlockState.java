/*
 * Persistent overworld record of whether FrozenApocalypse has been unlocked, and on which day. get
 * loads it through the overworld's class_26 under KEY, creating a fresh locked state when none is
 * stored. Without a server or overworld, it returns a detached instance whose changes are not
 * kept. unlockAtDay is the only mutator and calls method_80 after each change, and method_75
 * writes both fields.
 */
package com.ixvitor.plaguedsuneclipse.server;

import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_26;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

public final class FrozenApocalypseUnlockState extends class_18 {
    private static final String KEY = "plaguedsuneclipse_frozen_apocalypse_unlock";

    private boolean unlocked = false;
    /**
     * -1 means no start day is recorded; the world-effects hook clamps it to 0 when counting days.
     */
    private int unlockStartDay = -1;

    private static final String UNLOCK_START_DAY_KEY = "unlockStartDay";

    public static FrozenApocalypseUnlockState get(MinecraftServer server) {
        if (server == null) return new FrozenApocalypseUnlockState();
        class_3218 overworld = server.method_3847(class_1937.field_25179);
        if (overworld == null) return new FrozenApocalypseUnlockState();

        class_26 manager = overworld.method_17983();
        return manager.method_17924(
                FrozenApocalypseUnlockState::fromNbt,
                FrozenApocalypseUnlockState::new,
                KEY
        );
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public int getUnlockStartDay() {
        return unlockStartDay;
    }

    /**
     * Negative days are clamped to 0. Once a start day exists, further calls leave it unchanged;
     * an unlocked state with no day gets one without re-locking.
     */
    public void unlockAtDay(int day) {
        if (unlocked) {
            // If we were unlocked but never persisted a start day (older state), set it.
            if (unlockStartDay < 0) {
                unlockStartDay = Math.max(0, day);
                method_80();
            }
            return;
        }
        unlocked = true;
        unlockStartDay = Math.max(0, day);
        method_80();
    }

    public static FrozenApocalypseUnlockState fromNbt(class_2487 nbt) {
        FrozenApocalypseUnlockState state = new FrozenApocalypseUnlockState();
        if (nbt == null) return state;
        state.unlocked = nbt.method_10577("unlocked");
        if (nbt.method_10545(UNLOCK_START_DAY_KEY)) {
            // A missing key leaves the start day at -1, and stored values below -1 are raised to
            // -1.
            state.unlockStartDay = Math.max(-1, nbt.method_10550(UNLOCK_START_DAY_KEY));
        }
        return state;
    }

    @Override
    public class_2487 method_75(class_2487 nbt) {
        // Writes both fields every time, including a -1 start day, so a later fromNbt restores the
        // same pair.
        nbt.method_10556("unlocked", unlocked);
        nbt.method_10569(UNLOCK_START_DAY_KEY, unlockStartDay);
        return nbt;
    }
}
