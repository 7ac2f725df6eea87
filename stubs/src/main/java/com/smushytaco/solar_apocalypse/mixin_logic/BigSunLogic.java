// Stand-in for Solar Apocalypse's BigSunLogic (com.smushytaco.solar_apocalypse.mixin_logic, a Kotlin object).
package com.smushytaco.solar_apocalypse.mixin_logic;

import com.smushytaco.solar_apocalypse.SolarApocalypse;
import com.smushytaco.solar_apocalypse.SolarApocalypseConfig;
import net.minecraft.class_638;

/**
 * How big the apocalypse sun is drawn: the largest of 1, the reached phases' sizes and today's heat layer size.
 */
public final class BigSunLogic {
    public static final BigSunLogic INSTANCE = new BigSunLogic();

    private BigSunLogic() {
    }

    public float getSunSize(class_638 world) {
        SolarApocalypseConfig config = SolarApocalypse.INSTANCE.getConfig();
        double day = SolarApocalypse.day(world);
        double size = 1.0;
        if (day >= config.getPhaseOneDay()) {
            size = Math.max(size, config.getPhaseOneSunSizeMultiplier());
        }
        if (day >= config.getPhaseTwoDay()) {
            size = Math.max(size, config.getPhaseTwoSunSizeMultiplier());
        }
        SolarApocalypseConfig.HeatLayer layer = config.heatLayerOn(day);
        if (layer != null) {
            size = Math.max(size, layer.getSunSizeMultiplier());
        }
        return (float) size;
    }
}
