// Stand-in for the Frozen Apocalypse mod (mod id frozen_apocalypse, jaggwagg.frozen_apocalypse.FrozenApocalypse).
package jaggwagg.frozen_apocalypse;

import jaggwagg.frozen_apocalypse.apocalypse.SpawnEffects;
import jaggwagg.frozen_apocalypse.apocalypse.WorldEffects;
import jaggwagg.frozen_apocalypse.config.ApocalypseLevel;
import jaggwagg.frozen_apocalypse.config.FrozenApocalypseConfig;
import jaggwagg.frozen_apocalypse.world.ModBooleanGameRules;
import jaggwagg.frozen_apocalypse.world.ModIntegerGameRules;
import java.util.Random;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each overworld tick: unless {@link WorldEffects#shouldSkipTick} says so, updates the level game rule, applies the
 * level (players under the open sky freeze), and every ten seconds asks {@link SpawnEffects#canMobNotSpawn} whether
 * a mob could spawn near each player. Decisions are logged when they change.
 */
public class FrozenApocalypse implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("FrozenApocalypse");
    public static final FrozenApocalypseConfig CONFIG = FrozenApocalypseConfig.load();
    /** The level in effect. */
    public static ApocalypseLevel apocalypseLevel = CONFIG.getApocalypseLevels().get(0);

    private final Random random = new Random();
    private String lastState = "";
    private int tickCounter;

    @Override
    public void onInitialize() {
        // Touch the game rules so they are registered now.
        ModBooleanGameRules.values();
        ModIntegerGameRules.values();
        ServerTickEvents.END_WORLD_TICK.register(this::tick);
    }

    private void tick(class_3218 world) {
        if (!class_1937.field_25179.equals(world.method_27983())) {
            return;
        }
        tickCounter++;
        if (tickCounter % 200 == 0) {
            for (class_1657 player : world.method_18456()) {
                int x = (int) Math.floor(player.method_23317()) + random.nextInt(33) - 16;
                int z = (int) Math.floor(player.method_23321()) + random.nextInt(33) - 16;
                class_2338 pos = new class_2338(x, world.method_8624(class_2902.class_2903.field_13202, x, z), z);
                boolean blocked = SpawnEffects.canMobNotSpawn(world, class_3730.field_16459, pos);
                LOGGER.info("natural mob spawn near {} at {}, {}, {} (level {}, open sky {}): {}", player.method_5820(), x,
                        pos.method_10264(), z, apocalypseLevel.getApocalypseLevel(), world.method_8311(pos) ? "yes" : "no",
                        blocked ? "blocked by the frozen apocalypse" : "allowed");
            }
        }
        if (WorldEffects.shouldSkipTick(world)) {
            report("world effects skipped (level stays " + apocalypseLevel.getApocalypseLevel() + ")");
            return;
        }
        WorldEffects.updateFrozenApocalypseLevel(world);
        int value = world.method_8450().method_20746(ModIntegerGameRules.FROZEN_APOCALYPSE_LEVEL.getKey()).method_20763();
        apocalypseLevel = WorldEffects.levelFor(value);
        report("level " + apocalypseLevel.getApocalypseLevel() + " in effect (day " + world.method_8532() / 24000L + ")");

        if (tickCounter % 40 == 0 && apocalypseLevel.getFreezeDamage() > 0.0f) {
            for (class_1657 player : world.method_18456()) {
                if (world.method_8311(player.method_24515())) {
                    LOGGER.info("{} freezes under the open sky ({} damage, level {})", player.method_5820(),
                            apocalypseLevel.getFreezeDamage(), apocalypseLevel.getApocalypseLevel());
                    player.method_5643(player.method_48923().method_48830(), apocalypseLevel.getFreezeDamage());
                }
            }
        }
    }

    private void report(String state) {
        if (!state.equals(lastState)) {
            lastState = state;
            LOGGER.info(state);
        }
    }
}
