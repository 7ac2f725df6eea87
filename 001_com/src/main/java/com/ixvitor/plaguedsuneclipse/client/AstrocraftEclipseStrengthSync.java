package com.ixvitor.plaguedsuneclipse.client;

import com.ixvitor.plaguedsuneclipse.net.PseNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class AstrocraftEclipseStrengthSync {
	private static final int SEND_EVERY_TICKS = 10; // 0.5s

	private static int ticks;
	private static long lastFallbackMillis;
	private static final long TELEMETRY_MAX_AGE_MILLIS = 1000;
	private static final long FALLBACK_MIN_INTERVAL_MILLIS = 500;

	private static volatile double lastSolarValid = -1.0;
	private static volatile long lastSolarValidMillis;
	private static volatile double lastLunarValid = -1.0;
	private static volatile long lastLunarValidMillis;

	private AstrocraftEclipseStrengthSync() {
	}

	public static void tick(class_310 client) {
		if (client == null || client.field_1724 == null) {
			return;
		}
		if (client.method_1562() == null) {
			return;
		}
		if (!FabricLoader.getInstance().isModLoaded("astrocraft")) {
			return;
		}

		ticks++;
		if (ticks % SEND_EVERY_TICKS != 0) {
			return;
		}

		// Prefer fresh telemetry; otherwise compute the solar/lunar strengths directly.
		var snap = AstrocraftEclipseTelemetry.snapshot();
		// During forced locks, prefer the forced strengths.
		boolean locked = AstrocraftTimeOverrideState.isEnabled();
		double lockedSolar = locked ? AstrocraftTimeOverrideState.getForcedSolarStrength01() : -1.0;
		double lockedLunar = locked ? AstrocraftTimeOverrideState.getForcedLunarStrength01() : -1.0;

		double solar;
		if (lockedSolar >= 0.0) {
			solar = lockedSolar;
		} else {
			solar = snap.sunTextureId != null && snap.sunAgeMillis() <= TELEMETRY_MAX_AGE_MILLIS ? clamp01(snap.sunOcculted) : fallbackComputeIfAllowed(AstrocraftEclipseFinder.Kind.SOLAR);
		}
		if (solar >= 0.0) {
			lastSolarValid = solar;
			lastSolarValidMillis = System.currentTimeMillis();
		} else {
			solar = reuseLastValidIfFresh(true);
		}

		double lunar;
		if (lockedLunar >= 0.0) {
			lunar = lockedLunar;
		} else {
			lunar = snap.moonTextureId != null && snap.moonAgeMillis() <= TELEMETRY_MAX_AGE_MILLIS ? clamp01(snap.moonInShadow) : fallbackComputeIfAllowed(AstrocraftEclipseFinder.Kind.LUNAR);
		}
		if (lunar >= 0.0) {
			lastLunarValid = lunar;
			lastLunarValidMillis = System.currentTimeMillis();
		} else {
			lunar = reuseLastValidIfFresh(false);
		}

		class_2540 buf = PacketByteBufs.create();
		buf.writeDouble(solar);
		buf.writeDouble(lunar);
		ClientPlayNetworking.send(PseNetworking.ASTROCRAFT_ECLIPSE_STRENGTH_C2S, buf);
	}

	/**
	 * Sends an immediate strength update to the server.
	 *
	 * Pass -1 for unknown values.
	 */
	public static void sendImmediate(class_310 client, double solarOccultedStrength01, double lunarInShadowStrength01) {
		if (client == null || client.field_1724 == null || client.method_1562() == null) {
			return;
		}
		class_2540 buf = PacketByteBufs.create();
		buf.writeDouble(sanitize01OrNeg(solarOccultedStrength01));
		buf.writeDouble(sanitize01OrNeg(lunarInShadowStrength01));
		ClientPlayNetworking.send(PseNetworking.ASTROCRAFT_ECLIPSE_STRENGTH_C2S, buf);
	}

	private static double fallbackComputeIfAllowed(AstrocraftEclipseFinder.Kind kind) {
		long now = System.currentTimeMillis();
		if (now - lastFallbackMillis < FALLBACK_MIN_INTERVAL_MILLIS) {
			return -1.0;
		}
		lastFallbackMillis = now;

		// Compute strength at the current planetTime.
		var r = AstrocraftEclipseFinder.getCurrentPlanetTime();
		if (!r.ok()) {
			return -1.0;
		}
		double strength = AstrocraftEclipseFinder.evaluateStrength(kind, r.lockedTime());
		if (!Double.isFinite(strength)) {
			return -1.0;
		}
		return clamp01(strength);
	}

	private static double reuseLastValidIfFresh(boolean solar) {
		long now = System.currentTimeMillis();
		if (solar) {
			if (lastSolarValid >= 0.0 && now - lastSolarValidMillis <= 5000) {
				return lastSolarValid;
			}
			return -1.0;
		}
		if (lastLunarValid >= 0.0 && now - lastLunarValidMillis <= 5000) {
			return lastLunarValid;
		}
		return -1.0;
	}

	private static double sanitize01OrNeg(double v) {
		if (!Double.isFinite(v)) return -1.0;
		if (v < 0.0) return -1.0;
		if (v > 1.0) return 1.0;
		return v;
	}

	private static double clamp01(double v) {
		if (!Double.isFinite(v)) return 0.0;
		if (v < 0.0) return 0.0;
		if (v > 1.0) return 1.0;
		return v;
	}
}
