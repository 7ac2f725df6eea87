// Stand-in for Solar Apocalypse's BlocksAreModifiedLogic (com.smushytaco.solar_apocalypse.mixin_logic, a Kotlin object).
package com.smushytaco.solar_apocalypse.mixin_logic;

import com.smushytaco.solar_apocalypse.SolarApocalypse;
import java.util.Random;
import net.minecraft.class_2338;
import net.minecraft.class_2902;
import net.minecraft.class_3218;

/**
 * The apocalypse's own random ticks over a chunk: a few random surface blocks, grass struck by the sun dies.
 */
public final class BlocksAreModifiedLogic {
    public static final BlocksAreModifiedLogic INSTANCE = new BlocksAreModifiedLogic();
    /** Surface blocks picked per chunk and call. */
    public static final int PICKS_PER_CHUNK = 3;

    private final Random random = new Random();
    /** Calls whose body ran (not cancelled), since last read. */
    public int ranCalls;

    private BlocksAreModifiedLogic() {
    }

    /**
     * One apocalypse random tick of the 16x16 chunk column starting at block startX, startZ. The profiler and the
     * chunk are the caller's (unused here; the world is read directly).
     */
    public void apocalypseRandomTicks(class_3218 world, Object profiler, Object chunk, int startX, int startZ) {
        ranCalls++;
        for (int i = 0; i < PICKS_PER_CHUNK; i++) {
            int x = startX + random.nextInt(16);
            int z = startZ + random.nextInt(16);
            int y = world.method_8624(class_2902.class_2903.field_13202, x, z) - 1;
            SolarApocalypse.INSTANCE.decayGrass(world, new class_2338(x, y, z), false);
        }
    }
}
