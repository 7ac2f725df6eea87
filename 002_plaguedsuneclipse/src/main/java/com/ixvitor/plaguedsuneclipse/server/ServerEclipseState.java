/*
 * Turns per-player solar and lunar strength reports into one server-wide pair of enabled flags and
 * strengths. updateFromPlayer stores each report with its time and replaces that player's previous
 * one. tick, which must be called repeatedly, prunes old reports and recomputes the published
 * values from the rest. The setters write the published values directly, but the next tick
 * replaces them.
 */
package com.ixvitor.plaguedsuneclipse.server;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-side eclipse totality state, aggregated from strengths reported by players.
 *
 * Reports older than {@code STALE_AFTER_MILLIS} are dropped; the highest remaining
 * solar and lunar strengths become the server state.
 */
public final class ServerEclipseState {
	private ServerEclipseState() {
	}

	private static final long STALE_AFTER_MILLIS = 2500;
	private static final ConcurrentHashMap<UUID, Entry> ENTRIES = new ConcurrentHashMap<>();

	private static volatile boolean solarEnabled;
	/**
	 * Strengths start at 1.0 while disabled; the first tick sets them from the reports, or to 0.0
	 * if there are none.
	 */
	private static volatile double solarStrength = 1.0;

	private static volatile boolean lunarEnabled;
	private static volatile double lunarStrength = 1.0;

	/**
	 * Update the server's view of a player's local eclipse strengths.
	 *
	 * @param solarStrength01 negative or non-finite means unknown, 0..1 otherwise
	 * @param lunarStrength01 negative or non-finite means unknown, 0..1 otherwise
	 */
	public static void updateFromPlayer(UUID playerId, double solarStrength01, double lunarStrength01) {
		if (playerId == null) {
			return;
		}

		double solar = sanitize01OrNeg(solarStrength01);
		double lunar = sanitize01OrNeg(lunarStrength01);
		ENTRIES.put(playerId, new Entry(solar, lunar, System.currentTimeMillis()));
	}

	public static void tick() {
		long now = System.currentTimeMillis();
		double maxSolar = 0.0;
		double maxLunar = 0.0;

		Iterator<Map.Entry<UUID, Entry>> it = ENTRIES.entrySet().iterator();
		while (it.hasNext()) {
			var e = it.next();
			Entry v = e.getValue();
			// An entry is pruned once it is more than 2500 ms old, so a report made at 1000 ms
			// survives a tick at 3500 ms and is dropped at 3501 ms.
			if (v == null || (now - v.updatedAtMillis) > STALE_AFTER_MILLIS) {
				it.remove();
				continue;
			}

			// The -1.0 marker from sanitize01OrNeg keeps unknown values out of the maximum.
			if (v.solar >= 0.0) {
				maxSolar = Math.max(maxSolar, v.solar);
			}
			if (v.lunar >= 0.0) {
				maxLunar = Math.max(maxLunar, v.lunar);
			}
		}

		// If every report is unknown, stale or zero, the maximum stays 0.0 and the channel is
		// disabled with strength 0.0; reports of 0.4 and 0.7 give an enabled channel at 0.7.
		setSolar(maxSolar > 0.0001, maxSolar);
		setLunar(maxLunar > 0.0001, maxLunar);
	}

	public static boolean isSolarEnabled() {
		return solarEnabled;
	}

	public static double getSolarStrength() {
		return solarStrength;
	}

	public static boolean isLunarEnabled() {
		return lunarEnabled;
	}

	public static double getLunarStrength() {
		return lunarStrength;
	}

	public static void setSolar(boolean enabled, double strength) {
		solarEnabled = enabled;
		solarStrength = clamp01(strength);
	}

	public static void setLunar(boolean enabled, double strength) {
		lunarEnabled = enabled;
		lunarStrength = clamp01(strength);
	}

	public static void setBoth(boolean enabled, double strength) {
		setSolar(enabled, strength);
		setLunar(enabled, strength);
	}

	private static double clamp01(double v) {
		if (v < 0.0) {
			return 0.0;
		}
		if (v > 1.0) {
			return 1.0;
		}
		return v;
	}

	/**
	 * Non-finite and negative inputs become -1.0, meaning unknown, and values above 1.0 are
	 * capped, so NaN gives -1.0 and 1.5 gives 1.0.
	 */
	private static double sanitize01OrNeg(double v) {
		if (!Double.isFinite(v)) {
			return -1.0;
		}
		if (v < 0.0) {
			return -1.0;
		}
		if (v > 1.0) {
			return 1.0;
		}
		return v;
	}

	private record Entry(double solar, double lunar, long updatedAtMillis) {
	}
}
