// Stand-in for Frozen Apocalypse's WorldEffects (jaggwagg.frozen_apocalypse.apocalypse.WorldEffects).
package jaggwagg.frozen_apocalypse.apocalypse;

import jaggwagg.frozen_apocalypse.FrozenApocalypse;
import jaggwagg.frozen_apocalypse.config.ApocalypseLevel;
import jaggwagg.frozen_apocalypse.world.ModBooleanGameRules;
import jaggwagg.frozen_apocalypse.world.ModIntegerGameRules;
import net.minecraft.class_1937;
import net.minecraft.class_3218;

/**
 * The per-tick world side of the apocalypse: which level applies.
 */
public final class WorldEffects {
    private WorldEffects() {
    }

    /** Only the overworld freezes. */
    public static boolean shouldSkipTick(class_3218 serverWorld) {
        return !class_1937.field_25179.equals(serverWorld.method_27983());
    }

    /** Sets the level game rule to the highest level whose starting day has come, if it updates each day. */
    public static void updateFrozenApocalypseLevel(class_3218 serverWorld) {
        if (!serverWorld.method_8450().method_20746(ModBooleanGameRules.FROZEN_APOCALYPSE_LEVEL_UPDATES_EACH_DAY.getKey()).method_20753()) {
            return;
        }
        int day = (int) (serverWorld.method_8532() / 24000L);
        int level = 0;
        for (ApocalypseLevel l : FrozenApocalypse.CONFIG.getApocalypseLevels()) {
            if (l.getStartingDay() <= day) {
                level = Math.max(level, l.getApocalypseLevel());
            }
        }
        serverWorld.method_8450().method_20746(ModIntegerGameRules.FROZEN_APOCALYPSE_LEVEL.getKey()).method_35236(level, serverWorld.method_8503());
    }

    /** The configured level for a game rule value: that level, else the highest below it, else the first. */
    public static ApocalypseLevel levelFor(int value) {
        ApocalypseLevel best = null;
        for (ApocalypseLevel l : FrozenApocalypse.CONFIG.getApocalypseLevels()) {
            if (l.getApocalypseLevel() <= value && (best == null || l.getApocalypseLevel() > best.getApocalypseLevel())) {
                best = l;
            }
        }
        return best != null ? best : FrozenApocalypse.CONFIG.getApocalypseLevels().get(0);
    }
}
