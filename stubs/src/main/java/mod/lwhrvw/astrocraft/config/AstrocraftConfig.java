// Stand-in for Astrocraft's config class (mod.lwhrvw.astrocraft.config.AstrocraftConfig), stored as config/astrocraft.json.
package mod.lwhrvw.astrocraft.config;

/**
 * Astrocraft's settings, read with Gson from {@code <configDir>/astrocraft.json} at client start.
 */
public class AstrocraftConfig {
    /** Size multiplier of the sun and moon disks (angular diameter grows linearly with it). */
    public int diameterScale = 14;
    /** Planet time is recomputed from the world time at most once every this many ticks. */
    public int updateTime = 20;
    /** When false the renders carry no occultation (no eclipses are drawn). */
    public boolean enableEclipses = true;
    /** How planet time follows the world. */
    public PlanetTimeOptions planetTimeOptions = new PlanetTimeOptions();

    /**
     * planetTime = seed + timeOfDay / 24000 / yearLength (planet-years), or the real date in live mode.
     */
    public static class PlanetTimeOptions {
        /** Minecraft days per planet-year. */
        public double yearLength = 8.0;
        /** Follow the real clock (years since J2000) instead of the world time. */
        public boolean liveMode = false;
        /** Seeds are wrapped into [0, seedLimit) planet-years. */
        public double seedLimit = 18.1;
        /** Planet time at world time 0, in planet-years. */
        public double seed = 16.5;
    }
}
