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

    private final Map<UUID, Exposure> exposures = new HashMap<>();
    private final Map<UUID, String> sunState = new HashMap<>();
    private final Map<UUID, String> lavaState = new HashMap<>();
    /** What the lava forcer answered in the last isInLava call that asked it. */
    private boolean lavaForced;
    private String chunkState = "";
    private String lightningState = "";
    private int chunkCalls;
    private int tickCounter;

    /** Ticks in the last second a player was struck by the sun, or struck but protected. */
    private static final class Exposure {
        int struckTicks;
        int protectedTicks;
    }

    @Override
    public void onInitialize() {
        SolarApocalypse.SUNSCREEN = class_2378.method_10230(class_7923.field_41174,
                new class_2960("solar_apocalypse", "sunscreen"), new class_1291(0xFFD27F));
        SolarApocalypse.INSTANCE.getConfig();
        class_1297.hostLavaForcer = entity -> lavaForced = SolarApocalypse.INSTANCE.forcesLava(entity);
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
            Exposure exposure = exposures.computeIfAbsent(player.method_5667(), id -> new Exposure());
            boolean sunscreen = player.method_6059(SolarApocalypse.SUNSCREEN);
            if (sa.apocalypseChecks(world, player.method_24515())) {
                if (sunscreen) {
                    exposure.protectedTicks++;
                } else {
                    exposure.struckTicks++;
                    player.method_5639(8);
                }
            }
            if (second) {
                reportPlayer(world, player, exposure, sunscreen);
            }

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

    /** Once a second: the sun on the player over the last second, the heat layer, sun-forced lava. */
    private void reportPlayer(class_3218 world, class_1657 player, Exposure exposure, boolean sunscreen) {
        SolarApocalypse sa = SolarApocalypse.INSTANCE;
        String name = player.method_5820();
        String sun;
        if (exposure.struckTicks > 0) {
            sun = "the sun strikes " + name + (exposure.struckTicks >= 20 ? "" : " now and then")
                    + (player.method_20802() > 0 ? " and sets them on fire (setOnFireFor 8)" : " but does not set them on fire");
        } else if (exposure.protectedTicks > 0) {
            sun = "sunscreen protects " + name + " from the sun";
        } else {
            sun = "the sun does not strike " + name;
        }
        exposure.struckTicks = 0;
        exposure.protectedTicks = 0;
        report(sunState, player.method_5667(), sun, "the sun does not strike");

        if (!sunscreen && sa.shouldHeatLayerDamage(player, world)) {
            LOGGER.info("the heat layer burns {} at y {}", name, player.method_24515().method_10264());
            player.method_5643(player.method_48923().hostOnFire(), 1.0f);
        }

        lavaForced = false;
        boolean inLava = player.method_5771();
        String lava = !lavaForced ? "no sun-forced lava under " + name
                : inLava ? "the sun makes " + name + " stand in lava" : "sun-forced lava under " + name + " does not hold";
        report(lavaState, player.method_5667(), lava, "no sun-forced lava");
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

    /** Logs the state when it changed; a first state starting with quietStart is not logged. */
    private static void report(Map<UUID, String> states, UUID id, String state, String quietStart) {
        String before = states.put(id, state);
        if (before == null ? !state.startsWith(quietStart) : !before.equals(state)) {
            LOGGER.info(state);
        }
    }
}
