// Stand-in for the Solar Apocalypse mod's main object (com.smushytaco.solar_apocalypse.SolarApocalypse, a Kotlin object).
package com.smushytaco.solar_apocalypse;

import net.minecraft.class_1291;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

/**
 * The rules of the apocalypse: where the sun strikes, where the heat layer burns, how much lightning, where the
 * ground turns to lava. A singleton ({@link #INSTANCE}).
 */
public final class SolarApocalypse {
    public static final SolarApocalypse INSTANCE = new SolarApocalypse();
    /** solar_apocalypse:sunscreen, set when the mod starts. */
    public static class_1291 SUNSCREEN;

    /** Grass blocks turned to dirt, by cause, since last read. */
    int grassByRandomTicks;
    int grassByApocalypseTicks;

    private SolarApocalypse() {
    }

    public SolarApocalypseConfig getConfig() {
        return SolarApocalypseConfig.get();
    }

    /** The world's day number with its fraction. */
    public static double day(class_1937 world) {
        return world.method_8532() / 24000.0;
    }

    /** True when the apocalypse sun strikes at pos: overworld server, phase one reached, daytime, open sky at pos. */
    public boolean apocalypseChecks(class_1937 world, class_2338 pos) {
        if (!(world instanceof class_3218 serverWorld) || !class_1937.field_25179.equals(world.method_27983())) {
            return false;
        }
        if (day(world) < getConfig().getPhaseOneDay()) {
            return false;
        }
        return world.method_8530() && serverWorld.method_8311(pos);
    }

    /** True when the entity is inside the heat layer (see {@link #shouldHeatLayerDamage(class_2338, class_1937)}). */
    public boolean shouldHeatLayerDamage(class_1297 entity, class_1937 world) {
        return shouldHeatLayerDamage(entity.method_24515(), world);
    }

    /** True when, by day in the overworld, pos is at or above the height of today's heat layer. */
    public boolean shouldHeatLayerDamage(class_2338 pos, class_1937 world) {
        if (!(world instanceof class_3218) || !class_1937.field_25179.equals(world.method_27983()) || !world.method_8530()) {
            return false;
        }
        SolarApocalypseConfig.HeatLayer layer = getConfig().heatLayerOn(day(world));
        return layer != null && pos.method_10264() >= layer.getHeight();
    }

    /** How much more lightning the apocalypse brings: 1 before phase one, then the phase's multiplier. */
    public double getLightningMultiplier(class_1937 world) {
        SolarApocalypseConfig config = getConfig();
        double day = day(world);
        if (day >= config.getPhaseTwoDay()) {
            return config.getPhaseTwoLightningMultiplier();
        }
        if (day >= config.getPhaseOneDay()) {
            return config.getPhaseOneLightningMultiplier();
        }
        return 1.0;
    }

    /** True when the sun makes the entity stand in lava: phase two, struck by the sun, no sunscreen. */
    public boolean forcesLava(class_1297 entity) {
        class_1937 world = entity.method_37908();
        if (world == null || day(world) < getConfig().getPhaseTwoDay()) {
            return false;
        }
        if (entity instanceof class_1309 living && SUNSCREEN != null && living.method_6059(SUNSCREEN)) {
            return false;
        }
        return apocalypseChecks(world, entity.method_24515());
    }

    /** Turns the grass block at pos to dirt when the sun strikes the block above it; true if it did. */
    public boolean decayGrass(class_1937 world, class_2338 pos, boolean byRandomTick) {
        if (!world.method_8320(pos).method_27852(class_2246.field_10219) || !apocalypseChecks(world, pos.method_10069(0, 1, 0))) {
            return false;
        }
        world.method_8501(pos, class_2246.field_10566.method_9564());
        if (byRandomTick) {
            grassByRandomTicks++;
        } else {
            grassByApocalypseTicks++;
        }
        return true;
    }
}
