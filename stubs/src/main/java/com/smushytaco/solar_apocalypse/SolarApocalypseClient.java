// Stand-in for Solar Apocalypse's client object (com.smushytaco.solar_apocalypse.SolarApocalypseClient, a Kotlin object).
package com.smushytaco.solar_apocalypse;

import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * The apocalypse's screen effects by day: a heat overlay, heat fog and clouds burnt away, each 0..1.
 */
public final class SolarApocalypseClient {
    public static final SolarApocalypseClient INSTANCE = new SolarApocalypseClient();

    private SolarApocalypseClient() {
    }

    /** Opacity of the heat overlay: 0.25 in phase one, 0.5 in phase two, by day only. */
    public float getOverlayOpacity() {
        return byPhase(0.25f, 0.5f);
    }

    /** Strength of the heat fog: 0.3 in phase one, 0.6 in phase two, by day only. */
    public float getFogFade() {
        return byPhase(0.3f, 0.6f);
    }

    /** How far the clouds have faded away: fully from phase one on, by day only. */
    public float getCloudFade() {
        return byPhase(1.0f, 1.0f);
    }

    private static float byPhase(float phaseOne, float phaseTwo) {
        class_638 world = class_310.method_1551() == null ? null : class_310.method_1551().field_1687;
        if (world == null || !world.method_8530()) {
            return 0.0f;
        }
        SolarApocalypseConfig config = SolarApocalypse.INSTANCE.getConfig();
        double day = SolarApocalypse.day(world);
        if (day >= config.getPhaseTwoDay()) {
            return phaseTwo;
        }
        return day >= config.getPhaseOneDay() ? phaseOne : 0.0f;
    }
}
