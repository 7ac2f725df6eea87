// Stand-in for Astrocraft's planet clock and orbits (mod.lwhrvw.astrocraft.planets.PlanetManager).
package mod.lwhrvw.astrocraft.planets;

import mod.lwhrvw.astrocraft.Astrocraft;
import mod.lwhrvw.astrocraft.config.AstrocraftConfig;

/**
 * Planet time (planet-years) and a plain orbital model of the moon as seen from the planet.
 *
 * <p>The moon's elongation from the sun grows by 360 degrees every {@link #SYNODIC_MONTH} years (new moon at 0,
 * full moon at 180); its ecliptic latitude is {@link #INCLINATION}·sin of its argument of latitude, which turns
 * once every {@link #DRACONIC_MONTH} years. New moons fall at t = 4k with latitude 3.2·sin(0.4πk) (0, ±1.88,
 * ±3.04 degrees): every fifth one (t = 0, 20, 40 …) is central, so the moon (5 % wider than the sun) covers it
 * totally; the others give partial eclipses. Full moons at t = 4k + 2 meet the shadow (1.5 moon radii) at the
 * same latitudes: total at 0 and ±1.88 degrees, partial at ±3.04 (diameterScale 14).
 */
public class PlanetManager {
    /** Planet-years from one new moon to the next. */
    public static final double SYNODIC_MONTH = 4.0;
    /** Planet-years from one ascending-node passage of the moon to the next. */
    public static final double DRACONIC_MONTH = 10.0 / 3.0;
    /** Tilt of the moon's orbit to the ecliptic, degrees. */
    public static final double INCLINATION = 3.2;

    private static final long J2000_MILLIS = 946_728_000_000L;
    private static final double MILLIS_PER_YEAR = 365.25 * 86_400_000.0;

    private static double planetTime = Double.NaN;
    private static long lastUpdateTick;
    private static long lastUpdateMillis;

    /** Current planet time in planet-years (the value of the last time update). */
    public static double getPlanetTime() {
        return Double.isNaN(planetTime) ? computePlanetTime(0L) : planetTime;
    }

    /** Rebuilds {@link PlanetRenderer#renders} for the planet time at call time, and draws them. */
    public static void renderAll() {
        PlanetRenderer.renderAll(getPlanetTime());
    }

    /**
     * Recomputes planet time from the world's time of day once at least {@code updateTime} ticks passed (or the
     * time went backwards); in live mode from the real clock once {@code updateTime} ticks of real time passed.
     */
    public static void updateTime(long timeOfDay) {
        AstrocraftConfig config = Astrocraft.CONFIG;
        int every = Math.max(1, config.updateTime);
        boolean first = Double.isNaN(planetTime);
        if (config.planetTimeOptions.liveMode) {
            long now = System.currentTimeMillis();
            if (first || now < lastUpdateMillis || now - lastUpdateMillis >= every * 50L) {
                planetTime = computePlanetTime(timeOfDay);
                lastUpdateMillis = now;
                lastUpdateTick = timeOfDay;
            }
            return;
        }
        if (first || timeOfDay < lastUpdateTick || timeOfDay - lastUpdateTick >= every) {
            planetTime = computePlanetTime(timeOfDay);
            lastUpdateTick = timeOfDay;
        }
    }

    /** seed + timeOfDay / 24000 / yearLength, or years since J2000 in live mode. */
    static double computePlanetTime(long timeOfDay) {
        AstrocraftConfig.PlanetTimeOptions options = Astrocraft.CONFIG.planetTimeOptions;
        if (options.liveMode) {
            return (System.currentTimeMillis() - J2000_MILLIS) / MILLIS_PER_YEAR;
        }
        double yearLength = options.yearLength > 0.0 ? options.yearLength : 1.0;
        return Astrocraft.getSeedTime() + timeOfDay / 24000.0 / yearLength;
    }

    /** Moon's elongation east of the sun, degrees in [0, 360). */
    static double moonElongation(double t) {
        double e = 360.0 * (t / SYNODIC_MONTH);
        e %= 360.0;
        return e < 0.0 ? e + 360.0 : e;
    }

    /** Moon's ecliptic latitude, degrees. */
    static double moonLatitude(double t) {
        return INCLINATION * Math.sin(2.0 * Math.PI * t / DRACONIC_MONTH);
    }
}
