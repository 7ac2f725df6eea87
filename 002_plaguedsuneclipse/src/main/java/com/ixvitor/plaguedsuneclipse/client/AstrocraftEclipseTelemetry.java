/*
 * Holds the most recent sun and moon readings on the client, each made of a texture id, an
 * occulted value and an in-shadow value, stamped with System.nanoTime() when it was written. The
 * update methods overwrite one body's fields, and snapshot() copies all of them into an immutable
 * Snapshot that readers can inspect and age later. Every field is volatile but read on its own, so
 * a snapshot taken during an update may combine values from before and after it.
 */
package com.ixvitor.plaguedsuneclipse.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class AstrocraftEclipseTelemetry {
    private AstrocraftEclipseTelemetry() {}

    private static volatile String lastSunTextureId;
    private static volatile double lastSunOcculted;
    private static volatile double lastSunInShadow;
    /**
     * Stays 0 until updateSun is first called, and ageMillis reads 0 as "never updated".
     */
    private static volatile long lastSunUpdateNanos;

    private static volatile String lastMoonTextureId;
    private static volatile double lastMoonOcculted;
    private static volatile double lastMoonInShadow;
    private static volatile long lastMoonUpdateNanos;

    public static void updateSun(String textureId, double occulted, double inShadow) {
        lastSunTextureId = textureId;
        lastSunOcculted = occulted;
        lastSunInShadow = inShadow;
        // The timestamp is written after the values it dates.
        lastSunUpdateNanos = System.nanoTime();
    }

    public static void updateMoon(String textureId, double occulted, double inShadow) {
        lastMoonTextureId = textureId;
        lastMoonOcculted = occulted;
        lastMoonInShadow = inShadow;
        lastMoonUpdateNanos = System.nanoTime();
    }

    public static Snapshot snapshot() {
        // Each volatile field is read separately here, so the sun and moon parts can come from
        // different moments.
        return new Snapshot(
            lastSunTextureId, lastSunOcculted, lastSunInShadow, lastSunUpdateNanos,
            lastMoonTextureId, lastMoonOcculted, lastMoonInShadow, lastMoonUpdateNanos
        );
    }

    @Environment(EnvType.CLIENT)
    public static final class Snapshot {
        public final String sunTextureId;
        public final double sunOcculted;
        public final double sunInShadow;
        public final long sunUpdateNanos;

        public final String moonTextureId;
        public final double moonOcculted;
        public final double moonInShadow;
        public final long moonUpdateNanos;

        private Snapshot(
            String sunTextureId,
            double sunOcculted,
            double sunInShadow,
            long sunUpdateNanos,
            String moonTextureId,
            double moonOcculted,
            double moonInShadow,
            long moonUpdateNanos
        ) {
            this.sunTextureId = sunTextureId;
            this.sunOcculted = sunOcculted;
            this.sunInShadow = sunInShadow;
            this.sunUpdateNanos = sunUpdateNanos;
            this.moonTextureId = moonTextureId;
            this.moonOcculted = moonOcculted;
            this.moonInShadow = moonInShadow;
            this.moonUpdateNanos = moonUpdateNanos;
        }

        public long sunAgeMillis() {
            return ageMillis(this.sunUpdateNanos);
        }

        public long moonAgeMillis() {
            return ageMillis(this.moonUpdateNanos);
        }

        /**
         * Returns Long.MAX_VALUE when there was never an update, or when the stored stamp is later
         * than now, so callers can compare the result against a freshness limit. For example, a
         * stamp taken 2,500,000 ns ago gives 2 ms, because the integer division truncates.
         */
        private static long ageMillis(long updatedNanos) {
            if (updatedNanos == 0L) {
                return Long.MAX_VALUE;
            }

            // nanoTime values only make sense as differences taken within the same JVM, so the age
            // is measured by subtraction.
            long deltaNanos = System.nanoTime() - updatedNanos;
            if (deltaNanos < 0L) {
                return Long.MAX_VALUE;
            }

            return deltaNanos / 1_000_000L;
        }
    }
}
