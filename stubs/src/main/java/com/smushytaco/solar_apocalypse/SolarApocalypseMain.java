// Stand-in for the Solar Apocalypse mod's server start (mod id solar_apocalypse): its registrations and world tick.
package com.smushytaco.solar_apocalypse;

import com.smushytaco.solar_apocalypse.mixin_logic.BlocksAreModifiedLogic;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1291;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers sunscreen, makes the sun force lava on exposed entities, and each overworld tick: sets players struck by
 * the sun on fire ({@code setOnFireFor(8)}), burns players in the heat layer once a second, runs its random ticks
 * over the chunks around players, and reads its lightning multiplier. What happens is logged when it changes.
 */
public class SolarApocalypseMain implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("SolarApocalypse");

    private final Map<UUID, String> sunState = new HashMap<>();
    private final Map<UUID, String> lavaState = new HashMap<>();
    private String chunkState = "";
    private String lightningState = "";
    private int chunkCalls;
    private int tickCounter;

    @Override
    public void onInitialize() {
        SolarApocalypse.SUNSCREEN = class_2378.method_10230(class_7923.field_41174,
                new class_2960("solar_apocalypse", "sunscreen"), new class_1291(0xFFD27F));
        SolarApocalypse.INSTANCE.getConfig();
        class_1297.hostLavaForcer = SolarApocalypse.INSTANCE::forcesLava;
        ServerTickEvents.END_WORLD_TICK.register(this::tick);
    }

    private void tick(class_3218 world) {
        if (!class_1937.field_25179.equals(world.method_27983())) {
            return;
        }
        tickCounter++;
        SolarApocalypse sa = SolarApocalypse.INSTANCE;
        boolean second = tickCounter % 20 == 0;
        for (class_1657 player : world.method_18456()) {
            String name = player.method_5820();
            boolean sunscreen = player.method_6059(SolarApocalypse.SUNSCREEN);
            boolean struck = sa.apocalypseChecks(world, player.method_24515());
            String sun;
            if (struck && !sunscreen) {
                player.method_5639(8);
                sun = player.method_20802() > 0
                        ? "the sun sets " + name + " on fire (setOnFireFor 8)"
                        : "the sun strikes " + name + " but does not set them on fire";
            } else if (struck) {
                sun = "sunscreen protects " + name + " from the sun";
            } else {
                sun = name + " is out of the sun";
            }
            report(sunState, player.method_5667(), sun);

            if (second && !sunscreen && sa.shouldHeatLayerDamage(player, world)) {
                LOGGER.info("the heat layer burns {} at y {}", name, player.method_24515().method_10264());
                player.method_5643(player.method_48923().hostOnFire(), 1.0f);
            }

            String lava = "";
            if (sa.forcesLava(player)) {
                lava = player.method_5771() ? "the sun makes " + name + " stand in lava" : "sun-forced lava under " + name + " does not hold";
            }
            report(lavaState, player.method_5667(), lava);

            int cx = Math.floorDiv((int) Math.floor(player.method_23317()), 16);
            int cz = Math.floorDiv((int) Math.floor(player.method_23321()), 16);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    chunkCalls++;
                    BlocksAreModifiedLogic.INSTANCE.apocalypseRandomTicks(world, null, null, (cx + dx) * 16, (cz + dz) * 16);
                }
            }
        }
        if (second) {
            reportSecond(world);
        }
    }

    private void reportSecond(class_3218 world) {
        SolarApocalypse sa = SolarApocalypse.INSTANCE;
        int ran = BlocksAreModifiedLogic.INSTANCE.ranCalls;
        BlocksAreModifiedLogic.INSTANCE.ranCalls = 0;
        String ranState = chunkCalls == 0 ? "" : ran == 0 ? "none" : ran == chunkCalls ? "all" : "some";
        if (!ranState.equals(chunkState) && !ranState.isEmpty()) {
            LOGGER.info("apocalypse random ticks ran in {} of {} chunk calls this second", ran, chunkCalls);
        }
        chunkState = ranState;
        chunkCalls = 0;
        if (sa.grassByApocalypseTicks > 0 || sa.grassByRandomTicks > 0) {
            LOGGER.info("{} grass blocks turned to dirt ({} by apocalypse random ticks, {} by grass random ticks)",
                    sa.grassByApocalypseTicks + sa.grassByRandomTicks, sa.grassByApocalypseTicks, sa.grassByRandomTicks);
            sa.grassByApocalypseTicks = 0;
            sa.grassByRandomTicks = 0;
        }
        String lightning = String.format(Locale.ROOT, "%.2f", sa.getLightningMultiplier(world));
        if (!lightning.equals(lightningState)) {
            lightningState = lightning;
            LOGGER.info("lightning multiplier {}", lightning);
        }
    }

    private static void report(Map<UUID, String> states, UUID id, String state) {
        String before = states.put(id, state);
        if (before == null ? !state.isEmpty() && !state.endsWith("is out of the sun") : !before.equals(state)) {
            if (!state.isEmpty()) {
                LOGGER.info(state);
            }
        }
    }
}
