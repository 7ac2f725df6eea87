// Stand-in for Frozen Apocalypse's SpawnEffects (jaggwagg.frozen_apocalypse.apocalypse.SpawnEffects).
package jaggwagg.frozen_apocalypse.apocalypse;

import jaggwagg.frozen_apocalypse.FrozenApocalypse;
import net.minecraft.class_1936;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3730;

/**
 * Keeps mobs from spawning on the frozen surface once the apocalypse has a level above 0.
 */
public final class SpawnEffects {
    private SpawnEffects() {
    }

    /** True when a mob may not spawn at pos: level above 0 and the spot is under the open sky. */
    public static boolean canMobNotSpawn(class_1936 world, class_3730 spawnReason, class_2338 pos) {
        if (FrozenApocalypse.apocalypseLevel == null || FrozenApocalypse.apocalypseLevel.getApocalypseLevel() <= 0) {
            return false;
        }
        return world instanceof class_3218 serverWorld && serverWorld.method_8311(pos);
    }
}
