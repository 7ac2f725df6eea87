package com.ixvitor.plaguedsuneclipse.compat;

import com.ixvitor.plaguedsuneclipse.config.PseCommonConfig;
import com.ixvitor.plaguedsuneclipse.item.PseItems;
import com.ixvitor.plaguedsuneclipse.net.PseNetworking;
import com.ixvitor.plaguedsuneclipse.server.EclipseSync;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2761;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional NeepMeat integration.
 *
 * <p>Goals:
 * <ul>
 *   <li>Spawn one NeepMeat Skyworm per eligible player, high in the sky above the ritual position.</li>
 *   <li>Drive the worm's flight server-side and delay the ritual broadcast until every worm has finished.</li>
 *   <li>If NeepMeat is missing, everything no-ops.</li>
 * </ul>
 */
public final class NeepMeatCompat {

	private NeepMeatCompat() {
	}

	private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/NeepMeatCompat");

	private static final String NM_ENTITIES = "com.neep.neepmeat.init.NMEntities";

	private static boolean checked;
	private static boolean available;
	private static class_1299<?> skywormType;

	// Timing defaults.
	private static final int DESCEND_TICKS = 60;
	private static final int HOVER_TICKS = 20;

	// Tag set on a ritual skyworm while it flies sunward.
	private static final String PSEE_SUNWARD_TAG = "psee_sunward";

	// Tag set on a ritual skyworm while it is in the night orbit phase.
	private static final String PSEE_NIGHT_ORBIT_TAG = "psee_night_orbit";

	// Tag set on a ritual skyworm while it is descending toward a player.
	private static final String PSEE_DESCENT_IK_TAG = "psee_descent_ik";

	// Sunward flight: vertical component used when the sun is below the horizon.
	private static final double MIN_UPWARD_WHEN_BELOW_HORIZON = 0.35;

	private static final String PSEE_RITUAL_WORM_NAME = "psee_skyworm";

	private static final long DAY_LENGTH = 24000L;
	private static final long NIGHT_START = 13000L;
	private static final long NIGHT_END = 23000L;

	// Faster than vanilla: advance time-of-day by +N per tick during night orbit.
	private static final int TIME_SKIP_PER_TICK = 12;

	// Despawn the worms this many ticks before the dome ends.
	private static final int DESPAWN_BEFORE_DOME_END_TICKS = 40;

	// Small fixed damage on swallow; never drops the player below one health point.
	private static final float SWALLOW_DAMAGE = 3.0f;

	// Distance (blocks) from the target player at which the worm swallows them.
	private static final double SWALLOW_DISTANCE = 2.25;

	// Night orbit parameters (server-side smooth flight).
	// Giant, layered orbit: keep large horizontal radius and vertical bands so worms stay high and sweep.
	private static final double ORBIT_RADIUS = 72.0;
	private static final double ORBIT_HEIGHT = 92.0;
	private static final double ORBIT_ANGULAR_SPEED = 0.16;
	private static final double ORBIT_Y_AMPLITUDE = 22.0;
	private static final double ORBIT_MAX_SPEED = 2.8;
	private static final double ORBIT_STEER = 0.14;

	// Sunward phase minimum/maximum durations.
	private static final int MIN_SUNWARD_TICKS = 40;
	private static final int MAX_SUNWARD_TICKS = 360;

	// Sunward ticks after which a worm may finish.
	private static final int SUNWARD_TICKS_BEFORE_DOME = 120;

	// Sunward flight steering, speed and goal distance.
	private static final double SUNWARD_STEER = 0.10;
	private static final double SUNWARD_MAX_SPEED = 2.6;
	private static final double SUNWARD_LOCKED_GOAL_DIST = 140.0;

	// Approach: worms spawn high in the sky and dive toward the target player.
	private static final double APPROACH_STEER = 0.22;
	private static final double APPROACH_MAX_SPEED = 3.0;

	// Tag set on a worm while it is spinning around the player after a swallow.
	private static final String PSEE_SWALLOW_SPIN_TAG = "psee_swallow_spin";

	private static final double SWALLOW_SPIN_STEER = 0.30;

	private static final class WormInstance {
		final UUID wormId;
		final class_3218 world;
		final class_243 targetPos;
		final class_243 orbitCenter;
		final UUID ownerPlayerId;

		boolean swallowed;
		int swallowSpinTicks;
		class_243 swallowSpinCenter;
		double swallowSpinAngle;

		// Diagnostics / last observed state
		class_243 lastKnownPos;
		String lastPhase;
		int lastLogTick;

		// Per-worm randomized orbit parameters to make orbits more dynamic/less uniform.
		final double orbitRadius;
		final double orbitHeight;
		final double orbitAngularSpeed;
		final double orbitYAmplitude;
		final double orbitPhase;
		final double orbitPhase2;
		final double orbitRadialWobble;

		// Swallow-spin randomization phases; they modulate radius, elevation and anisotropy of the dome orbit.
		final double swallowOrbitPhase;
		final double swallowOrbitPhase2;

		// Simulation state (server driven)
		int flyAge;
		boolean completed;
		double orbitAngle;

		// Flight physics state
		class_243 orbitVel;
		class_243 flyVel;
		class_243 approachVel;

		// Sunward phase state
		class_243 lockedSunwardDir;
		class_243 lockedSunwardGoal;

		WormInstance(UUID wormId, class_3218 world, class_243 targetPos, UUID ownerPlayerId) {
			this.wormId = wormId;
			this.world = world;
			this.targetPos = targetPos;
			this.ownerPlayerId = ownerPlayerId;

			this.swallowed = false;
			this.swallowSpinTicks = 0;
			this.swallowSpinCenter = null;
			this.swallowSpinAngle = 0.0;

			this.lastKnownPos = null;
			this.lastPhase = "spawn";
			this.lastLogTick = 0;

			this.lockedSunwardDir = null;
			this.lockedSunwardGoal = null;

			// Stable per-worm randomization seeded by worm UUID.
			long seed = (wormId.getMostSignificantBits() ^ wormId.getLeastSignificantBits());
			Random r = new Random(seed);
			// Vary radius/height/speed/wobble noticeably per worm so orbits don't look identical.
			this.orbitRadius = ORBIT_RADIUS * (0.90 + r.nextDouble() * 0.60);
			this.orbitHeight = ORBIT_HEIGHT + (-10.0 + r.nextDouble() * 35.0);
			this.orbitAngularSpeed = ORBIT_ANGULAR_SPEED * (0.85 + r.nextDouble() * 0.55);
			this.orbitYAmplitude = ORBIT_Y_AMPLITUDE * (0.80 + r.nextDouble() * 0.90);
			this.orbitPhase = r.nextDouble() * (Math.PI * 2.0);
			this.orbitPhase2 = r.nextDouble() * (Math.PI * 2.0);
			this.orbitRadialWobble = 0.08 + r.nextDouble() * 0.14;

			// Swallow-spin phase randomization.
			this.swallowOrbitPhase = r.nextDouble() * (Math.PI * 2.0);
			this.swallowOrbitPhase2 = r.nextDouble() * (Math.PI * 2.0);

			// Center derived from target and per-worm height band.
			this.orbitCenter = new class_243(targetPos.field_1352, targetPos.field_1351 + orbitHeight, targetPos.field_1350);

			this.flyAge = 0;
			this.completed = false;
			this.orbitAngle = this.orbitPhase;

			this.orbitVel = class_243.field_1353;
			this.flyVel = class_243.field_1353;
			this.approachVel = class_243.field_1353;
		}
	}

	private static final class PendingRitual {
		final class_243 origin;
		final int durationTicks;
		final int lockDelayTicks;
		final byte kind;
		final double minStrength;

		int age;
		final List<WormInstance> worms;

		// After the ritual broadcast, the same worms keep ticking through the dome until they are despawned.
		boolean domeStarted;
		int domeAge;
		long domeStartNanos;
		boolean wormsDespawned;

		PendingRitual(class_243 origin, int durationTicks, int lockDelayTicks, byte kind, double minStrength,
					  List<WormInstance> worms) {
			this.origin = origin;
			this.durationTicks = durationTicks;
			this.lockDelayTicks = lockDelayTicks;
			this.kind = kind;
			this.minStrength = minStrength;
			this.worms = worms;
			this.domeStarted = false;
			this.domeAge = 0;
			this.domeStartNanos = 0L;
			this.wormsDespawned = false;
		}
	}

	private static final Deque<PendingRitual> pending = new ArrayDeque<>();

	public static boolean isAvailable() {
		ensureChecked();
		return available;
	}

	private static void ensureChecked() {
		if (checked) {
			return;
		}
		checked = true;
		try {
			Class<?> nmEntities = Class.forName(NM_ENTITIES);
			Field skywormField = nmEntities.getDeclaredField("SKYWORM");
			Object value = skywormField.get(null);
			if (value instanceof class_1299<?> entityType) {
				skywormType = entityType;
				available = true;
				return;
			}
		} catch (Throwable ignored) {
		}

		skywormType = null;
		available = false;
	}

	public static boolean isRitualSkyworm(class_1297 entity) {
		if (entity == null) {
			return false;
		}
		// Detect by custom name first.
		try {
			class_2561 name = entity.method_5797();
			if (name != null && PSEE_RITUAL_WORM_NAME.equals(name.getString())) {
				return true;
			}
		} catch (Throwable ignored) {
		}
		// Fallback: command tags.
		try {
			if (entity.method_5752().contains(PSEE_SUNWARD_TAG)
				|| entity.method_5752().contains(PSEE_NIGHT_ORBIT_TAG)
				|| entity.method_5752().contains(PSEE_DESCENT_IK_TAG)) {
				return true;
			}
		} catch (Throwable ignored) {
		}
		return false;
	}

	public static int tryStartPrelude(MinecraftServer server, class_243 origin, int durationTicks, int lockDelayTicks,
									 byte kind, double minStrength) {
		if (server == null) {
			return 0;
		}
		ensureChecked();
		if (!available || skywormType == null) {
			return 0;
		}

		class_243 baseOrigin = origin == null ? class_243.field_1353 : origin;
		boolean dedicated = server.method_3816();

		List<WormInstance> worms = new ArrayList<>();

		// One worm per player that can receive the ritual packet; on dedicated servers only in the overworld.
		for (class_3222 player : PlayerLookup.all(server)) {
			if (!ServerPlayNetworking.canSend(player, PseNetworking.ECLIPSE_RITUAL_S2C)) {
				continue;
			}
			if (dedicated && !class_1937.field_25179.equals(player.method_37908().method_27983())) {
				continue;
			}

			if (!(player.method_37908() instanceof class_3218 world)) {
				continue;
			}
			class_243 ritualPos = baseOrigin;
			if (dedicated) {
				int bx = class_3532.method_15357(player.method_23317());
				int bz = class_3532.method_15357(player.method_23321());
				int topY = world.method_8624(class_2902.class_2903.field_13202, bx, bz);
				ritualPos = new class_243(bx + 0.5, topY + 0.5, bz + 0.5);
			}
			class_1297 worm = skywormType.method_5883(world);
			if (worm == null) {
				continue;
			}

			// Start 200 blocks above the target position.
			class_243 targetPos = ritualPos.method_1031(0.0, 4.0, 0.0);
			class_243 startPos = targetPos.method_1031(0.0, 200.0, 0.0);
			worm.method_5808(startPos.field_1352, startPos.field_1351, startPos.field_1350, 0.0f, 0.0f);
			applySkywormVisualHints(worm);
			try {
				worm.method_5738(PSEE_SUNWARD_TAG);
				worm.method_5738(PSEE_NIGHT_ORBIT_TAG);
				worm.method_5738(PSEE_DESCENT_IK_TAG);
			} catch (Throwable ignored) {
			}
			world.method_8649(worm);

			worms.add(new WormInstance(worm.method_5667(), world, targetPos, player.method_5667()));
		}

		if (worms.isEmpty()) {
			return 0;
		}

		pending.addLast(new PendingRitual(baseOrigin, durationTicks, lockDelayTicks, kind, minStrength, worms));
		return worms.size();
	}

	public static void tick(MinecraftServer server) {
		if (pending.isEmpty()) {
			return;
		}
		PendingRitual ritual = pending.peekFirst();
		if (ritual == null) {
			return;
		}

		// Dome state: worms keep flying sunward, are despawned shortly before the end, then trophies are granted.
		if (ritual.domeStarted) {
			// Dome age follows wall-clock time so it never lags behind real time.
			if (ritual.domeStartNanos == 0L) {
				ritual.domeStartNanos = System.nanoTime();
			}
			long elapsedNanos = System.nanoTime() - ritual.domeStartNanos;
			int elapsedTicks = (elapsedNanos > 0) ? (int) Math.min(Integer.MAX_VALUE, elapsedNanos / 50_000_000L) : 0;
			ritual.domeAge = Math.max(ritual.domeAge + 1, elapsedTicks);

			int despawnAt = Math.max(0, ritual.durationTicks - DESPAWN_BEFORE_DOME_END_TICKS);

			// While in the dome window, keep worms alive and active.
			if (!ritual.wormsDespawned) {
				for (WormInstance inst : ritual.worms) {
					class_1297 worm = findEntity(inst.world, inst.wormId);
					if (worm == null) {
						maybeLogWorm(server, inst, null, "dome-missing");
						continue;
					}
					tickSunwardDuringDome(inst, worm);
					maybeLogWorm(server, inst, worm, "dome-sunward");
				}

				if (ritual.domeAge >= despawnAt) {
					// Explicit despawn: definitive end point for the persistent worm entity.
					for (WormInstance inst : ritual.worms) {
						class_1297 worm = findEntity(inst.world, inst.wormId);
						if (worm != null) {
							worm.method_31472();
						}
					}
					ritual.wormsDespawned = true;
				}
			}

			if (ritual.domeAge >= ritual.durationTicks) {
				// Ritual complete: grant one trophy per owning player still in the worm's world.
				// Use the recorded ownerPlayerId; the worms are already despawned.
				Set<UUID> awarded = new HashSet<>();
				for (WormInstance inst : ritual.worms) {
					if (inst == null || inst.ownerPlayerId == null) {
						continue;
					}
					if (!awarded.add(inst.ownerPlayerId)) {
						continue;
					}
					class_3222 owner = inst.world.method_8503() == null
						? null
						: inst.world.method_8503().method_3760().method_14602(inst.ownerPlayerId);
					if (owner == null || owner.method_37908() != inst.world) {
						continue;
					}
					giveItemOrDrop(owner, new class_1799(PseItems.ECLIPSE_TROPHY));
				}
				pending.removeFirst();
			}
			return;
		}

		ritual.age++;

		int t = ritual.age;
		// The ritual starts once every worm has completed (or gone missing); checked after the simulation step.

		for (WormInstance inst : ritual.worms) {
			class_1297 worm = findEntity(inst.world, inst.wormId);
			if (worm == null) {
				maybeLogWorm(server, inst, null, "missing");
				inst.completed = true;
				continue;
			}

			inst.lastKnownPos = worm.method_19538();

			// After the swallow, the worm runs its own phases regardless of player distance.
			if (inst.swallowed && t > 80) {
				boolean isNight = isNight(inst.world);

				// NIGHT: drive the time-lapse by advancing time-of-day. Worm continues its orbit.
				if (isNight) {
					if (inst.swallowSpinTicks > 0 && inst.swallowSpinCenter != null) {
						inst.swallowSpinTicks--;

						class_3222 owner = inst.world.method_8503() == null
							? null
							: inst.world.method_8503().method_3760().method_14602(inst.ownerPlayerId);
						class_243 center = getSwallowOrbitCenter(inst.world, owner, inst.swallowSpinCenter);

						tickSwallowOrbit(inst, worm, center, true);

						// Clear phase tags during the spin.
						try {
							worm.method_5738(PSEE_SUNWARD_TAG);
							worm.method_5738(PSEE_NIGHT_ORBIT_TAG);
							worm.method_5738(PSEE_DESCENT_IK_TAG);
						} catch (Throwable ignored) {
						}

						if (inst.swallowSpinTicks <= 0) {
							try {
								worm.method_5738(PSEE_SWALLOW_SPIN_TAG);
							} catch (Throwable ignored) {
							}
						}
						maybeLogWorm(server, inst, worm, "swallow-spin");
						continue;
					}

					inst.orbitAngle += inst.orbitAngularSpeed;

					double cx = inst.orbitCenter.field_1352;
					double cy = inst.orbitCenter.field_1351;
					double cz = inst.orbitCenter.field_1350;

					// Layered/parametric orbit: per-worm randomized radius, wobble, elevation bands, and non-uniform ellipse.
					double a = inst.orbitAngle;
					double r = inst.orbitRadius * (1.0 + inst.orbitRadialWobble * Math.sin(a * 0.90 + inst.orbitPhase));
					// Bounded elevation with smooth motion.
					double e1 = Math.sin(a * 0.72 + inst.orbitPhase2);
					double e2 = Math.sin(a * 1.31 + inst.orbitPhase);
					double elev = e1 * (0.55 + 0.30 * e2);
					double phi = elev * 0.95;
					double cosPhi = Math.cos(phi);
					double sinPhi = Math.sin(phi);

					// Slight ellipse + center drift so orbits aren't perfectly symmetric.
					double wob = r * 0.08;
					double cx2 = cx + Math.sin(a * 0.11 + inst.orbitPhase2) * wob;
					double cz2 = cz + Math.cos(a * 0.13 + inst.orbitPhase) * wob;

					double ox = cx2 + Math.cos(a) * r * cosPhi;
					double oz = cz2 + Math.sin(a) * r * cosPhi;
					double oy = cy + sinPhi * inst.orbitYAmplitude;

					// Physics-ish integration: smoothed velocity + bounded steering.
					class_243 pos = worm.method_19538();
					class_243 desiredPos = new class_243(ox, oy, oz);
					class_243 desiredVel = desiredPos.method_1020(pos);
					double desiredSpeed = desiredVel.method_1033();
					if (desiredSpeed > ORBIT_MAX_SPEED && desiredSpeed > 1.0e-6) {
						desiredVel = desiredVel.method_1021(ORBIT_MAX_SPEED / desiredSpeed);
					}
					inst.orbitVel = inst.orbitVel.method_1021(1.0 - ORBIT_STEER).method_1019(desiredVel.method_1021(ORBIT_STEER));
					inst.orbitVel = clampSpeed(inst.orbitVel, ORBIT_MAX_SPEED);

					class_243 next = pos.method_1019(inst.orbitVel);
					class_243 delta = next.method_1020(pos);
					worm.method_23327(next.field_1352, next.field_1351, next.field_1350);

					// Enforce command tags while orbiting.
					try {
						worm.method_5738(PSEE_SUNWARD_TAG);
						worm.method_5780(PSEE_NIGHT_ORBIT_TAG);
						worm.method_5738(PSEE_DESCENT_IK_TAG);
					} catch (Throwable ignored) {
					}
					// Expose the motion as velocity.
					worm.method_18799(delta);
					applyFacing(worm, delta);

					maybeLogWorm(server, inst, worm, "orbit");

					// Advance time-of-day for nighttime time-lapse.
					long tod = inst.world.method_8532();
					inst.world.method_29199(tod + TIME_SKIP_PER_TICK);
					// Send the new time to every player in the world.
					boolean doCycle = inst.world.method_8450().method_8355(class_1928.field_19396);
					class_2761 pkt = new class_2761(inst.world.method_8510(), inst.world.method_8532(), doCycle);
					for (class_3222 p : PlayerLookup.world(inst.world)) {
						p.field_13987.method_14364(pkt);
					}
					continue;
				}

				// DAY: if spinning, run around/above the player and do NOT fly back up; keep them in the dome.
				if (inst.swallowSpinTicks > 0 && inst.swallowSpinCenter != null) {
					inst.swallowSpinTicks--;

					class_3222 owner = inst.world.method_8503() == null
						? null
						: inst.world.method_8503().method_3760().method_14602(inst.ownerPlayerId);
					class_243 center = getSwallowOrbitCenter(inst.world, owner, inst.swallowSpinCenter);
					inst.swallowSpinCenter = center;

					tickSwallowOrbit(inst, worm, center, false);

					try {
						worm.method_5738(PSEE_SUNWARD_TAG);
						worm.method_5738(PSEE_NIGHT_ORBIT_TAG);
						worm.method_5738(PSEE_DESCENT_IK_TAG);
					} catch (Throwable ignored) {
					}

					if (inst.swallowSpinTicks <= 0) {
						try {
							worm.method_5738(PSEE_SWALLOW_SPIN_TAG);
						} catch (Throwable ignored) {
						}
					}

					maybeLogWorm(server, inst, worm, "swallow-spin");
					continue;
				}

				// DAY, spin finished: fly sunward toward a locked goal.
				inst.flyAge++;
				if (inst.flyAge == 1 || inst.lockedSunwardDir == null || inst.lockedSunwardGoal == null) {
					class_243 d = computeSunwardDir(inst.world);
					inst.lockedSunwardDir = normalizeOrUp(d);
					inst.lockedSunwardGoal = worm.method_19538().method_1019(inst.lockedSunwardDir.method_1021(SUNWARD_LOCKED_GOAL_DIST));
				}
				// Extend the goal when the worm gets too close to it.
				if (inst.lockedSunwardGoal != null) {
					double dGoal = inst.lockedSunwardGoal.method_1020(worm.method_19538()).method_1033();
					if (!Double.isFinite(dGoal) || dGoal < 91.0) {
						inst.lockedSunwardGoal = worm.method_19538().method_1019(inst.lockedSunwardDir.method_1021(SUNWARD_LOCKED_GOAL_DIST));
					}
				}

				class_243 flyDir = inst.lockedSunwardDir;
				class_243 goal = inst.lockedSunwardGoal;
				class_243 pos = worm.method_19538();
				class_243 toGoal = goal.method_1020(pos);
				double targetSpeed = class_3532.method_15350(0.90 + inst.flyAge * 0.035, 0.90, SUNWARD_MAX_SPEED);
				double dist = toGoal.method_1033();
				class_243 desiredVel = (dist < 1.0e-6)
					? flyDir.method_1021(targetSpeed)
					: toGoal.method_1021(targetSpeed / dist);

				if (inst.flyAge == 1) {
					class_243 v0 = worm.method_18798();
					if (v0 != null && v0.method_1027() > 1.0e-6) {
						inst.flyVel = v0;
					} else if (inst.orbitVel != null && inst.orbitVel.method_1027() > 1.0e-6) {
						inst.flyVel = inst.orbitVel;
					} else if (inst.approachVel != null && inst.approachVel.method_1027() > 1.0e-6) {
						inst.flyVel = inst.approachVel;
					} else {
						inst.flyVel = desiredVel;
					}
				}
				inst.flyVel = steerVelocityPreserveSpeed(inst.flyVel, desiredVel, SUNWARD_STEER, 0.90, SUNWARD_MAX_SPEED, flyDir);
				class_243 next = pos.method_1019(inst.flyVel);
				class_243 delta = next.method_1020(pos);
				worm.method_23327(next.field_1352, next.field_1351, next.field_1350);
				try {
					worm.method_5780(PSEE_SUNWARD_TAG);
					worm.method_5738(PSEE_NIGHT_ORBIT_TAG);
					worm.method_5738(PSEE_DESCENT_IK_TAG);
				} catch (Throwable ignored) {
				}
				worm.method_18799(delta);
				applyFacing(worm, delta);
				maybeLogWorm(server, inst, worm, "sunward");
				boolean canFinish = inst.flyAge >= Math.max(MIN_SUNWARD_TICKS, SUNWARD_TICKS_BEFORE_DOME);
				boolean mustFinish = inst.flyAge >= MAX_SUNWARD_TICKS;
				if (canFinish || mustFinish) {
					inst.completed = true;
				}
				continue;
			}
			class_243 pos = worm.method_19538();

			// Pre-swallow: fly into range of the target player.
			class_243 goal = inst.targetPos;
			class_3222 owner = inst.world.method_8503() == null
				? null
				: inst.world.method_8503().method_3760().method_14602(inst.ownerPlayerId);
			if (!inst.swallowed && owner != null && owner.method_37908() == inst.world) {
				goal = owner.method_19538().method_1031(0.0, 1.0, 0.0);
			}
			class_243 toGoal = goal.method_1020(pos);
			double dist = toGoal.method_1033();
			class_243 desiredVel;
			if (dist < 1.0e-6) {
				desiredVel = class_243.field_1353;
			} else {
				// Speed scales with distance, capped.
				double spd = Math.min(APPROACH_MAX_SPEED, Math.max(0.18, dist * 0.22));
				desiredVel = toGoal.method_1021(spd / dist);
			}

			inst.approachVel = inst.approachVel.method_1021(1.0 - APPROACH_STEER).method_1019(desiredVel.method_1021(APPROACH_STEER));
			inst.approachVel = clampSpeed(inst.approachVel, APPROACH_MAX_SPEED);

			class_243 next = pos.method_1019(inst.approachVel);
			class_243 delta = next.method_1020(pos);
			worm.method_23327(next.field_1352, next.field_1351, next.field_1350);
			try {
				worm.method_5738(PSEE_SUNWARD_TAG);
				worm.method_5738(PSEE_NIGHT_ORBIT_TAG);
				worm.method_5780(PSEE_DESCENT_IK_TAG);
			} catch (Throwable ignored) {
			}
			worm.method_18799(delta);
			applyFacing(worm, delta.method_1027() > 1.0e-6 ? delta : new class_243(0.0, -1.0, 0.0));

			// Swallow check: stay very close to the player.
			if (!inst.swallowed && owner != null && owner.method_37908() == inst.world) {
				double swallowDist = owner.method_19538().method_1031(0.0, 1.0, 0.0).method_1022(worm.method_19538());
				if (swallowDist <= SWALLOW_DISTANCE) {
					swallowPlayer(owner);
					if (!owner.method_7337()) {
						boolean removed = removeEffigyFrom(owner);
						if (wormLogEnabled()) {
							LOGGER.info("[PSEE] Worm {} swallowed player {} (removedEffigy={})",
								inst.wormId, owner.method_5820(), removed);
						}
					} else {
						if (wormLogEnabled()) {
							LOGGER.info("[PSEE] Worm {} swallowed player {} (creative; effigy not removed)",
								inst.wormId, owner.method_5820());
						}
					}
					inst.swallowed = true;
					inst.swallowSpinTicks = getSwallowOrbitTicks();
					// Spin around the player right after the swallow.
					class_243 spinCenter = owner.method_19538().method_1031(0.0, 1.0, 0.0);
					inst.swallowSpinCenter = spinCenter;
					// Initialize the phase angle from current local position so the arc starts smoothly.
					class_243 rel = worm.method_19538().method_1020(spinCenter);
					inst.swallowSpinAngle = Math.atan2(rel.field_1350, rel.field_1352);
					applySwallowOrbitEffects(owner, inst.swallowSpinTicks + 20);
					try {
						worm.method_5780(PSEE_SWALLOW_SPIN_TAG);
					} catch (Throwable ignored) {
					}
				}
			}

			maybeLogWorm(server, inst, worm, inst.swallowed ? "approach" : "approach-player");
		}

		// Once every worm is done, broadcast the ritual and enter the dome phase.
		boolean allDone = true;
		for (WormInstance inst : ritual.worms) {
			if (!inst.completed) {
				allDone = false;
				break;
			}
		}
		if (allDone) {
			EclipseSync.broadcastEclipseRitual(server, ritual.origin, ritual.durationTicks, ritual.lockDelayTicks, ritual.kind, ritual.minStrength);
			// Keep this PendingRitual alive so the worms remain part of the dome.
			ritual.domeStarted = true;
			ritual.domeAge = 0;
		}
	}

	private static boolean isNight(class_3218 world) {
		if (world == null) {
			return false;
		}
		if (!world.method_8597().comp_642()) {
			return false;
		}
		long tod = world.method_8532() % DAY_LENGTH;
		return tod >= NIGHT_START && tod < NIGHT_END;
	}

	private static class_1297 findEntity(class_3218 world, UUID uuid) {
		try {
			return world.method_14190(uuid);
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static class_243 computeSunwardDir(class_3218 world) {
		// If the world has no sky light (ex: Nether/End), just go up.
		if (!world.method_8597().comp_642()) {
			return new class_243(0.0, 1.0, 0.0);
		}

		long tod = world.method_8532() % DAY_LENGTH;
		double dayFrac = (double) tod / (double) DAY_LENGTH;

		// Approximate sun direction from the time of day.
		double angle = dayFrac * (Math.PI * 2.0);
		double x = Math.cos(angle);
		double z = Math.sin(angle);
		double y = Math.sin(angle);
		// Never go below the horizon; keep a floor so the worm stays in the sky band.
		if (y < 0.0) {
			y = MIN_UPWARD_WHEN_BELOW_HORIZON;
		}
		class_243 dir = new class_243(x, y, z);
		double len = dir.method_1033();
		if (len < 1.0e-6) {
			return new class_243(0.0, 1.0, 0.0);
		}
		return dir.method_1021(1.0 / len);
	}

	private static void tickSunwardDuringDome(WormInstance inst, class_1297 worm) {
		if (inst == null || worm == null) {
			return;
		}

		inst.flyAge++;

		if (inst.lockedSunwardDir == null || inst.lockedSunwardGoal == null) {
			class_243 d = computeSunwardDir(inst.world);
			inst.lockedSunwardDir = normalizeOrUp(d);
			inst.lockedSunwardGoal = worm.method_19538().method_1019(inst.lockedSunwardDir.method_1021(SUNWARD_LOCKED_GOAL_DIST));
		}
		if (inst.lockedSunwardGoal != null) {
			double dGoal = inst.lockedSunwardGoal.method_1020(worm.method_19538()).method_1033();
			if (!Double.isFinite(dGoal) || dGoal < 91.0) {
				inst.lockedSunwardGoal = worm.method_19538().method_1019(inst.lockedSunwardDir.method_1021(SUNWARD_LOCKED_GOAL_DIST));
			}
		}

		// Reuse the sunward movement for the entire dome duration.
		class_243 flyDir = inst.lockedSunwardDir;
		class_243 goal = inst.lockedSunwardGoal;
		class_243 pos = worm.method_19538();
		class_243 toGoal = goal.method_1020(pos);
		double targetSpeed = class_3532.method_15350(0.90 + inst.flyAge * 0.035, 0.90, SUNWARD_MAX_SPEED);
		double dist = toGoal.method_1033();
		class_243 desiredVel = (dist < 1.0e-6)
			? flyDir.method_1021(targetSpeed)
			: toGoal.method_1021(targetSpeed / dist);

		if (inst.flyVel == null || inst.flyVel.method_1027() < 1.0e-6) {
			class_243 v0 = worm.method_18798();
			if (v0 != null && v0.method_1027() > 1.0e-6) {
				inst.flyVel = v0;
			} else {
				inst.flyVel = desiredVel;
			}
		}
		inst.flyVel = steerVelocityPreserveSpeed(inst.flyVel, desiredVel, SUNWARD_STEER, 0.90, SUNWARD_MAX_SPEED, flyDir);
		class_243 next = pos.method_1019(inst.flyVel);
		class_243 delta = next.method_1020(pos);
		worm.method_23327(next.field_1352, next.field_1351, next.field_1350);
		try {
			worm.method_5780(PSEE_SUNWARD_TAG);
			worm.method_5738(PSEE_NIGHT_ORBIT_TAG);
			worm.method_5738(PSEE_DESCENT_IK_TAG);
		} catch (Throwable ignored) {
		}
		worm.method_18799(delta);
		applyFacing(worm, delta);
	}

	private static class_243 normalizeOrUp(class_243 v) {
		if (v == null) {
			return new class_243(0.0, 1.0, 0.0);
		}
		double len = v.method_1033();
		if (!Double.isFinite(len) || len < 1.0e-6) {
			return new class_243(0.0, 1.0, 0.0);
		}
		return v.method_1021(1.0 / len);
	}

	// --- Diagnostics ---
	private static boolean wormLogEnabled() {
		try {
			return PseCommonConfig.get().enableWormLogging;
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static void maybeLogWorm(MinecraftServer server, WormInstance inst, class_1297 worm, String phase) {
		if (!wormLogEnabled()) {
			return;
		}
		if (inst == null) {
			return;
		}
		int tick = server == null ? 0 : server.method_3780();
		boolean phaseChanged = (phase != null && !phase.equals(inst.lastPhase));
		if (!phaseChanged && tick != 0 && (tick - inst.lastLogTick) < 20) {
			return;
		}
		inst.lastLogTick = tick;
		if (phase != null) {
			inst.lastPhase = phase;
		}
		if (worm == null) {
			LOGGER.warn("[PSEE] Worm {} missing during phase={} lastPos={} swallowed={}", inst.wormId, inst.lastPhase, inst.lastKnownPos, inst.swallowed);
			return;
		}
		class_243 pos = worm.method_19538();
		class_243 v = worm.method_18798();
		double spd = v == null ? 0.0 : v.method_1033();
		double ownerDist = Double.NaN;
		boolean ownerPresent = false;
		try {
			if (server != null && inst.ownerPlayerId != null) {
				class_3222 owner = server.method_3760().method_14602(inst.ownerPlayerId);
				if (owner != null && owner.method_37908() == inst.world) {
					ownerPresent = true;
					ownerDist = owner.method_19538().method_1022(pos);
				}
			}
		} catch (Throwable ignored) {
		}
		boolean removed = false;
		try {
			removed = worm.method_31481();
		} catch (Throwable ignored) {
		}
		// Flag anomalies.
		if (v == null
			|| !Double.isFinite(v.field_1352) || !Double.isFinite(v.field_1351) || !Double.isFinite(v.field_1350)
			|| !Double.isFinite(pos.field_1352) || !Double.isFinite(pos.field_1351) || !Double.isFinite(pos.field_1350)
			|| spd > 12.0) {
			LOGGER.warn("[PSEE] Worm {} anomaly phase={} pos={} vel={} speed={} ownerPresent={} ownerDist={} removed={}",
				inst.wormId, inst.lastPhase, pos, v, spd, ownerPresent, ownerDist, removed);
		} else {
			LOGGER.info("[PSEE] Worm {} phase={} pos={} vel={} speed={} ownerPresent={} ownerDist={} removed={}",
				inst.wormId, inst.lastPhase, pos, v, spd, ownerPresent, ownerDist, removed);
		}
	}

	private static class_243 clampSpeed(class_243 v, double max) {
		if (v == null) {
			return class_243.field_1353;
		}
		double len = v.method_1033();
		if (len > max && len >= 1.0e-8) {
			return v.method_1021(max / len);
		}
		return v;
	}

	private static int getSwallowOrbitTicks() {
		try {
			int v = PseCommonConfig.get().neepMeatSwallowOrbitTicks;
			return Math.max(1, Math.min(400, v));
		} catch (Throwable ignored) {
			return 100;
		}
	}

	private static double getSwallowOrbitRadius() {
		try {
			double v = PseCommonConfig.get().neepMeatSwallowOrbitRadius;
			if (!Double.isFinite(v)) return 6.0;
			return class_3532.method_15350(v, 1.0, 32.0);
		} catch (Throwable ignored) {
			return 6.0;
		}
	}

	private static double getSwallowOrbitMaxSpeed() {
		try {
			double v = PseCommonConfig.get().neepMeatSwallowOrbitMaxSpeed;
			if (!Double.isFinite(v)) return 9.0;
			return class_3532.method_15350(v, 0.5, 20.0);
		} catch (Throwable ignored) {
			return 9.0;
		}
	}

	private static class_243 getSwallowOrbitCenter(class_3218 world, class_3222 owner, class_243 fallbackCenter) {
		if (world == null) {
			return fallbackCenter;
		}
		// Prefer the owner's position.
		class_243 base = fallbackCenter;
		if (owner != null && owner.method_37908() == world) {
			base = owner.method_19538();
		}
		try {
			// Keep the center at or above the local ground surface.
			int x = class_3532.method_15357(base.field_1352);
			int z = class_3532.method_15357(base.field_1350);
			int aroundY = class_3532.method_15357(base.field_1351);
			double groundSurfaceY = findLocalSurfaceY(world, x, aroundY, z, 48);
			double y = Math.max(base.field_1351, groundSurfaceY + 0.05);
			return new class_243(base.field_1352, y, base.field_1350);
		} catch (Throwable ignored) {
			return base;
		}
	}

	// Find the local ground Y: top of the first solid block at or below startY, scanning at most maxDown blocks.
	private static double findLocalSurfaceY(class_3218 world, int x, int startY, int z, int maxDown) {
		if (world == null) {
			return startY;
		}
		int bottomY = world.method_31607();
		int y = class_3532.method_15340(startY, bottomY + 1, world.method_31600());
		int limit = Math.max(bottomY + 1, y - Math.max(0, maxDown));
		class_2338.class_2339 pos = new class_2338.class_2339();
		for (int curY = y; curY >= limit; curY--) {
			pos.method_10103(x, curY - 1, z);
			try {
				if (world.method_8320(pos).method_51366()) {
					return curY;
				}
			} catch (Throwable ignored) {
			}
		}
		// Fallback: heightmap surface.
		try {
			return world.method_8624(class_2902.class_2903.field_13203, x, z);
		} catch (Throwable ignored) {
			return startY;
		}
	}

	// Dome-shaped orbit around the swallow center, used both by day and by night.
	private static void tickSwallowOrbit(WormInstance inst, class_1297 worm, class_243 center, boolean useOrbitVel) {
		if (inst == null || worm == null || center == null) {
			return;
		}

		applySkywormSwallowOrbitVisualHints(worm);

		int totalTicks = Math.max(1, getSwallowOrbitTicks());
		double radius = getSwallowOrbitRadius();
		double maxSpeed = getSwallowOrbitMaxSpeed();

		int remaining = Math.max(0, inst.swallowSpinTicks);
		int age = class_3532.method_15340(totalTicks - remaining, 0, totalTicks);
		double ax = age;
		int easeTicks = Math.min(40, Math.max(8, totalTicks / 3));
		double t = easeTicks <= 0 ? 1.0 : class_3532.method_15350(ax / easeTicks, 0.0, 1.0);
		double smooth = t * t * (3.0 - 2.0 * t);
		double startMul = 1.0;
		double radiusNow = radius * class_3532.method_16436(smooth, startMul, 1.0);

		double baseAngular = (Math.PI * 2.0) / (double) totalTicks;

		// Base arc speed from radius: circumference / time.
		double baseCircSpeed = (2.0 * Math.PI * Math.max(0.25, radiusNow)) / (double) totalTicks;
		double targetSpeed = Math.min(maxSpeed, Math.max(baseCircSpeed, maxSpeed * 0.35));
		double speedMul = targetSpeed / Math.max(1e-6, baseCircSpeed);
		speedMul = class_3532.method_15350(speedMul, 1.0, 6.0);
		double angularStep = baseAngular * speedMul;
		double a = (inst.swallowSpinAngle += angularStep);

		// Desired position on the low dome.
		class_243 desiredPosNow = computeSwallowDomePos(inst, center, radiusNow, a);

		// Derivative direction for tangent flight (advance along the arc).
		class_243 desiredPosNext = computeSwallowDomePos(inst, center, radiusNow, a + angularStep);

		class_243 pos = worm.method_19538();
		class_243 tangentVel = desiredPosNext.method_1020(desiredPosNow);

		// Small corrective term to keep the worm anchored to the shell.
		class_243 toPath = desiredPosNow.method_1020(pos);
		class_243 corr = clampSpeed(toPath.method_1021(0.18), maxSpeed * 0.35);
		class_243 desiredVel = tangentVel.method_1019(corr);
		desiredVel = clampSpeed(desiredVel, maxSpeed);

		if (useOrbitVel) {
			inst.orbitVel = inst.orbitVel.method_1021(0.70).method_1019(desiredVel.method_1021(0.30));
			inst.orbitVel = clampSpeed(inst.orbitVel, maxSpeed);
			class_243 next = pos.method_1019(inst.orbitVel);
			class_243 delta = next.method_1020(pos);
			worm.method_23327(next.field_1352, next.field_1351, next.field_1350);
			worm.method_18799(delta);
			applyFacing(worm, delta);
		} else {
			inst.flyVel = inst.flyVel.method_1021(0.70).method_1019(desiredVel.method_1021(0.30));
			inst.flyVel = clampSpeed(inst.flyVel, maxSpeed);
			class_243 next = pos.method_1019(inst.flyVel);
			class_243 delta = next.method_1020(pos);
			worm.method_23327(next.field_1352, next.field_1351, next.field_1350);
			worm.method_18799(delta);
			applyFacing(worm, delta);
		}
	}

	private static class_243 computeSwallowDomePos(WormInstance inst, class_243 center, double radius, double a) {
		if (inst == null || center == null) {
			return center == null ? class_243.field_1353 : center;
		}
		// Smooth organic variation so the orbit looks chaotic but stays bounded.
		double n1 = Math.sin(a * 1.31 + inst.swallowOrbitPhase2);
		double n2 = Math.sin(a * 0.77 + inst.swallowOrbitPhase);
		double n3 = Math.sin(a * 2.07 + inst.swallowOrbitPhase2);
		double h2 = Math.sin(a * 2.0 + inst.swallowOrbitPhase);
		double h3 = Math.sin(a * 3.0 + inst.swallowOrbitPhase2);
		double h5 = Math.sin(a * 5.0 + inst.swallowOrbitPhase * 0.7 + inst.swallowOrbitPhase2 * 0.3);

		// Subtle radius modulation with multi-frequency + small harmonics (bounded to avoid spiking away).
		double rEff = radius * (1.0 + 0.10 * n1 + 0.12 * h2 + 0.06 * h3);

		// Elevation angle from horizon: bias greater height, but allow occasional dives.
		double maxPhi = 1.05;
		double t = 0.40 + 0.30 * n2 + 0.10 * n3 + 0.10 * h5; // mostly high
		t = class_3532.method_15350(t, 0.10, 0.95);
		double phi = t * maxPhi;

		// Horizontal radius and height for a dome-like shell.
		// Anisotropic horizontal compression (true ellipse) per worm/time.
		double aniso = 1.0 + 0.14 * h2 - 0.08 * h3;
		double hr = rEff * Math.cos(phi) * aniso;
		double yOff = rEff * Math.sin(phi);
		yOff *= (0.92 + 0.08 * Math.sin(a * 1.9 + inst.swallowOrbitPhase));
		if (yOff < 0.0) {
			// Don't sink below center.
			yOff = 0.0;
		}

		// Warp the angle so sweeps can wander, crossing/curving, and sometimes looping back.
		double theta = a + 0.28 * h2 + 0.14 * h3 + 0.10 * h5;
		double ox = center.field_1352 + Math.cos(theta) * hr;
		double oz = center.field_1350 + Math.sin(theta) * hr;
		double oy = center.field_1351 + yOff;
		return new class_243(ox, oy, oz);
	}

	private static void applySkywormSwallowOrbitVisualHints(class_1297 worm) {
		try {
			invokeIfPresent(worm, "setAllowWobble", boolean.class, false);
			invokeIfPresent(worm, "setFromBelow", boolean.class, false);
		} catch (Throwable ignored) {
			// NM missing or API changed.
		}
	}

	private static class_243 steerVelocityPreserveSpeed(class_243 current, class_243 desired, double steer, double minSpeed, double maxSpeed, class_243 fallbackDir) {
		if (desired == null) {
			return clampSpeed(current == null ? class_243.field_1353 : current, maxSpeed);
		}
		class_243 cur = current;
		if (cur == null || !isFinite(cur)) {
			cur = desired;
		}
		double curLen = cur.method_1033();
		double desLen = desired.method_1033();
		if (!Double.isFinite(curLen) || !Double.isFinite(desLen)) {
			// Fallback: construct a safe direction.
			class_243 dir = (fallbackDir != null && fallbackDir.method_1027() > 1.0e-8) ? fallbackDir : new class_243(0.0, 1.0, 0.0);
			double dLen = dir.method_1033();
			if (dLen < 1.0e-8) {
				dir = new class_243(0.0, 1.0, 0.0);
				dLen = 1.0;
			}
			return dir.method_1021((class_3532.method_15350(minSpeed, 0.0, maxSpeed)) / dLen);
		}

		class_243 curDir;
		if (curLen > 1.0e-6) {
			curDir = cur.method_1021(1.0 / curLen);
		} else {
			curDir = (fallbackDir != null && fallbackDir.method_1027() > 1.0e-8) ? fallbackDir : desired;
			double dLen = curDir.method_1033();
			if (dLen > 1.0e-6) {
				curDir = curDir.method_1021(1.0 / dLen);
			} else {
				curDir = new class_243(0.0, 1.0, 0.0);
			}
		}

		class_243 desDir;
		if (desLen > 1.0e-6) {
			desDir = desired.method_1021(1.0 / desLen);
		} else {
			desDir = curDir;
		}

		// Blend directions (turning is bounded by steer).
		class_243 blendedDir = curDir.method_1021(1.0 - steer).method_1019(desDir.method_1021(steer));
		double bLen = blendedDir.method_1033();
		if (bLen > 1.0e-6) {
			blendedDir = blendedDir.method_1021(1.0 / bLen);
		} else {
			blendedDir = desDir;
		}

		// Smoothly move towards desired speed, but never let the worm stall completely.
		double rawSpeed = curLen + (desLen - curLen) * steer;
		double spd = class_3532.method_15350(rawSpeed, minSpeed, maxSpeed);
		return blendedDir.method_1021(spd);
	}

	private static boolean isFinite(class_243 v) {
		if (v == null) {
			return false;
		}
		return Double.isFinite(v.field_1352) && Double.isFinite(v.field_1351) && Double.isFinite(v.field_1350);
	}

	private static void swallowPlayer(class_3222 player) {
		if (player == null) {
			return;
		}
		try {
			// Fixed hit, but never kill.
			float health = player.method_6032();
			float maxDmg = Math.max(0.0f, health - 1.0f);
			float dmg = Math.min(SWALLOW_DAMAGE, maxDmg);
			if (dmg > 0.0f) {
				player.method_5643(player.method_48923().method_48830(), dmg);
			}
		} catch (Throwable ignored) {
			// If DamageSource API changes, keep the mod resilient.
		}
	}

	private static boolean removeEffigyFrom(class_3222 player) {
		if (player == null) {
			return false;
		}
		try {
			// Prefer the item in hand if it's the effigy.
			if (player.method_6047() != null && player.method_6047().method_31574(PseItems.ECLIPSE_EFFIGY)) {
				player.method_6047().method_7934(1);
				return true;
			}
			if (player.method_6079() != null && player.method_6079().method_31574(PseItems.ECLIPSE_EFFIGY)) {
				player.method_6079().method_7934(1);
				return true;
			}

			// Otherwise, consume the first effigy in inventory.
			for (int i = 0; i < player.method_31548().method_5439(); i++) {
				class_1799 st = player.method_31548().method_5438(i);
				if (st.method_31574(PseItems.ECLIPSE_EFFIGY)) {
					player.method_31548().method_5434(i, 1);
					return true;
				}
			}
			return false;
		} catch (Throwable ignored) {
			// If inventory APIs change, keep resilient.
			return false;
		}
	}

	private static void applySwallowOrbitEffects(class_3222 owner, int durationTicks) {
		try {
			int d = Math.max(1, durationTicks);
			// Disorientation effects for the given duration.
			owner.method_6092(new class_1293(class_1294.field_5919, d, 0, true, false, true));
			owner.method_6092(new class_1293(class_1294.field_5916, d, 0, true, false, true));
			owner.method_6092(new class_1293(class_1294.field_5925, d, 0, true, false, true));
		} catch (Throwable ignored) {
			// Status API may evolve; keep resilient.
		}
	}

	private static void giveItemOrDrop(class_3222 player, class_1799 stack) {
		if (player == null || stack == null || stack.method_7960()) {
			return;
		}
		try {
			class_1799 toGive = stack.method_7972();
			boolean inserted = player.method_31548().method_7394(toGive);
			if (!inserted && !toGive.method_7960()) {
				player.method_7328(toGive, false);
			}
		} catch (Throwable ignored) {
			// If API shifts, keep resilient.
		}
	}

	private static void applyFacing(class_1297 entity, class_243 direction) {
		if (direction == null) {
			return;
		}
		class_243 dir = direction;
		double len = dir.method_1033();
		if (len < 1.0e-6) {
			return;
		}
		dir = dir.method_1021(1.0 / len);
		float yaw = (float) (class_3532.method_15349(dir.field_1352, dir.field_1350) * (180.0 / Math.PI));
		float pitch = (float) (-Math.asin(class_3532.method_15350(dir.field_1351, -1.0, 1.0)) * (180.0 / Math.PI));
		entity.method_36456(yaw);
		entity.method_36457(pitch);
		entity.method_5847(yaw);
		entity.method_5636(yaw);
	}

	private static void applySkywormVisualHints(class_1297 worm) {
		try {
			// These methods exist on NM's Skyworm; if the API changes, we fall back silently.
			Method getLength = worm.getClass().getMethod("getLength");
			Object lenObj = getLength.invoke(worm);
			int length = lenObj instanceof Integer i ? i : 50;
			invokeIfPresent(worm, "setAllowWobble", boolean.class, true);
			invokeIfPresent(worm, "setFromBelow", boolean.class, false);
			// Place the bulge at the last segment.
			invokeIfPresent(worm, "setBulge", int.class, Math.max(-1, length - 1));
			invokeIfPresent(worm, "setBulgeDirection", int.class, -1);

			// Make the worm identifiable by a hidden custom name.
			try {
				worm.method_5665(class_2561.method_43470(PSEE_RITUAL_WORM_NAME));
				worm.method_5880(false);
			} catch (Throwable ignored) {
			}
		} catch (Throwable ignored) {
			// NM missing or API changed.
		}
	}

	private static void invokeIfPresent(Object target, String name, Class<?> argType, Object arg) {
		try {
			Method m = target.getClass().getMethod(name, argType);
			m.invoke(target, arg);
		} catch (Throwable ignored) {
			// No-op
		}
	}
}
