/*
 * Runs a server-side ritual prelude: for each eligible player it spawns one flying worm entity
 * from the neepmeat mod, which dives onto the player and swallows them. The worm then circles the
 * player and either orbits overhead while fast-forwarding night or climbs sunward. tryStartPrelude
 * spawns the worms and queues a PendingRitual; tick, called once per server tick, advances only
 * the head of that queue and steers each WormInstance by writing its position, velocity, facing
 * and marker tags. Once every worm is completed, EclipseSync broadcasts the ritual, a wall-clock
 * dome timer runs, the worms are removed shortly before it ends, and each owner gets a trophy.
 */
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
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
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NeepMeatCompat {
    private NeepMeatCompat() {}

        private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/NeepMeatCompat");

    private static final String MOD_NEEPMEAT = "neepmeat";
    private static final String NM_ENTITIES = "com.neep.neepmeat.init.NMEntities";

    /**
     * Registry id tried first by ensureChecked; the reflective field lookup is used only if this
     * id is not registered or the lookup throws.
     */
    private static final class_2960 SKYWORM_ID = new class_2960("neepmeat", "skyworm");

    /**
     * Set together by ensureChecked and never reset, so the mod and entity-type probe runs at most
     * once per process.
     */
    private static boolean checked;
    private static boolean available;

    /**
     * Entity type used to create every worm; it stays null whenever available is false.
     */
    private static class_1299<?> skywormType;

    // Eclipse behavior constants
    private static final int DESCEND_TICKS = 60;
    /**
     * Together with DESCEND_TICKS this gives an 80-tick gate: a swallowed worm keeps running the
     * approach code until the ritual age passes 80, and only then switches to spin, orbit or
     * sunward flight.
     */
    private static final int HOVER_TICKS = 20;

    /**
     * Marker tags that tell other code which motion phase a worm is in; each steering branch sets
     * exactly one of them, or none, and clears the others every tick so a worm never carries two.
     */
    private static final String PSEE_SUNWARD_TAG = "psee_sunward";
    private static final String PSEE_NIGHT_ORBIT_TAG = "psee_night_orbit";
    private static final String PSEE_DESCENT_IK_TAG = "psee_descent_ik";

    // Night vertical band: keep the worm high above the dome (domes are short vertically).
    private static final double MIN_UPWARD_WHEN_BELOW_HORIZON = 0.35;

        // Custom name used as a marker to identify ritual worms.
        private static final String PSEE_RITUAL_WORM_NAME = "psee_skyworm";

    /**
     * Time-of-day window for night: a day is 24000 ticks and night is any time-of-day from 13000
     * up to, but not including, 23000.
     */
    private static final long DAY_LENGTH = 24000L;
    private static final long NIGHT_START = 13000L;
    private static final long NIGHT_END = 23000L;
    /**
     * Each orbiting tick adds 12 to the world time, so a full 10000-tick night passes in about 834
     * server ticks.
     */
    private static final int TIME_SKIP_PER_TICK = 12;
    /**
     * Worms are removed this many dome ticks before the dome ends; with a 600-tick dome they go at
     * dome age 560.
     */
    private static final int DESPAWN_BEFORE_DOME_END_TICKS = 40;

    /**
     * Swallow damage is capped so health never drops below 1; SWALLOW_DISTANCE is measured from
     * one block above the player's feet to the worm position.
     */
    private static final float SWALLOW_DAMAGE = 3.0F;
    private static final double SWALLOW_DISTANCE = 2.25;

    /**
     * Base values for the night orbit; each WormInstance scales them by its own seeded random
     * factors, so these are centres of a range rather than the values used directly.
     */
    private static final double ORBIT_RADIUS = 72.0;
    private static final double ORBIT_HEIGHT = 92.0;
    private static final double ORBIT_ANGULAR_SPEED = 0.16;
    private static final double ORBIT_Y_AMPLITUDE = 22.0;
    private static final double ORBIT_MAX_SPEED = 2.8;
    private static final double ORBIT_STEER = 0.14;

    /**
     * A worm is marked completed once flyAge reaches max(MIN_SUNWARD_TICKS,
     * SUNWARD_TICKS_BEFORE_DOME), which is 120; that comes before MAX_SUNWARD_TICKS, and the
     * sunscreen estimate still budgets the full 360.
     */
    private static final int MIN_SUNWARD_TICKS = 40;
    private static final int MAX_SUNWARD_TICKS = 360;
    private static final int SUNWARD_TICKS_BEFORE_DOME = 120;
    private static final double SUNWARD_STEER = 0.1;
    private static final double SUNWARD_MAX_SPEED = 2.6;
    /**
     * The sunward goal sits 140 blocks ahead along the locked direction and is pushed forward
     * again once the worm is within 91 blocks of it, so the worm never reaches it and keeps a
     * straight heading.
     */
    private static final double SUNWARD_LOCKED_GOAL_DIST = 140.0;

    /**
     * APPROACH_STEER is both the blend weight for the approach velocity and the distance
     * multiplier for the desired approach speed.
     */
    private static final double APPROACH_STEER = 0.22;
    private static final double APPROACH_MAX_SPEED = 3.0;

    /**
     * Set when a worm swallows its owner and cleared when the spin countdown reaches zero; it is
     * not one of the tags that isRitualSkyworm checks.
     */
    private static final String PSEE_SWALLOW_SPIN_TAG = "psee_swallow_spin";
    private static final double SWALLOW_SPIN_STEER = 0.3;

    /**
     * Per-worm steering state for one player's worm. The entity itself is found again by UUID each
     * tick, so this object holds only ids, targets, timers and the three velocity accumulators:
     * approach, orbit and fly.
     */
    private static final class WormInstance {
        final UUID wormId;
        final class_3218 world;
        final class_243 targetPos;
        final class_243 orbitCenter;
        final UUID ownerPlayerId;

        /**
         * Flips to true once, when the worm first comes within SWALLOW_DISTANCE of its owner;
         * nothing sets it back.
         */
        boolean swallowed;

        // Orbit around the swallowed player.
        int swallowSpinTicks;
        class_243 swallowSpinCenter;
        double swallowSpinAngle;

        // Last known position, used for logging if the entity disappears.
        class_243 lastKnownPos;
        // Debug/logging helpers
        String lastPhase;
        int lastLogTick;

        /**
         * Direction and goal for the straight sunward climb; if either is null, the next sunward
         * tick recomputes both.
         */
        class_243 lockedSunwardDir;
        class_243 lockedSunwardGoal;

        // Per-worm orbit shape, seeded from the worm UUID.
        final double swallowOrbitPhase;
        final double swallowOrbitPhase2;
        final double orbitRadius;
        final double orbitHeight;
        final double orbitAngularSpeed;
        final double orbitYAmplitude;
        final double orbitPhase;
        final double orbitPhase2;
        final double orbitRadialWobble;

        /**
         * flyAge counts sunward ticks and sets climb speed and completion; completed is what lets
         * the ritual move into its dome phase.
         */
        int flyAge;
        boolean completed;
        double orbitAngle;
        class_243 orbitVel;
        class_243 flyVel;
        class_243 approachVel;

        /**
         * All random orbit parameters come from a Random seeded by the UUID, so the same worm id
         * always yields the same orbit shape regardless of when the instance is created.
         */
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

            // XOR of the two UUID halves folds 128 bits into the 64-bit seed; the draws below must
            // keep this order, because each field consumes the next value from the same generator.
            long seed = wormId.getMostSignificantBits() ^ wormId.getLeastSignificantBits();
            Random r = new Random(seed);
            // Ranges that follow: radius 64.8 to 108, height 82 to 117 above target, angular speed
            // 0.136 to 0.224 rad per tick, vertical amplitude 17.6 to 37.4, and radial wobble 0.08
            // to 0.22.
            this.orbitRadius = ORBIT_RADIUS * (0.9 + r.nextDouble() * 0.6);
            this.orbitHeight = ORBIT_HEIGHT + (-10.0 + r.nextDouble() * 35.0);
            this.orbitAngularSpeed = ORBIT_ANGULAR_SPEED * (0.85 + r.nextDouble() * 0.55);
            this.orbitYAmplitude = ORBIT_Y_AMPLITUDE * (0.8 + r.nextDouble() * 0.9);
            this.orbitPhase = r.nextDouble() * Math.PI * 2.0;
            this.orbitPhase2 = r.nextDouble() * Math.PI * 2.0;
            this.orbitRadialWobble = 0.08 + r.nextDouble() * 0.14;
            this.swallowOrbitPhase = r.nextDouble() * Math.PI * 2.0;
            this.swallowOrbitPhase2 = r.nextDouble() * Math.PI * 2.0;

            // The night orbit is centred straight above the target at the seeded height, and the
            // orbit angle starts at orbitPhase so worms sharing a target do not start at the same
            // point.
            this.orbitCenter = new class_243(targetPos.field_1352, targetPos.field_1351 + orbitHeight, targetPos.field_1350);
            this.flyAge = 0;
            this.completed = false;
            this.orbitAngle = orbitPhase;
            this.orbitVel = class_243.field_1353;
            this.flyVel = class_243.field_1353;
            this.approachVel = class_243.field_1353;
        }
    }

    /**
     * One queued ritual: its broadcast parameters, the worms spawned for it, a prelude age
     * counter, and the dome-phase timer that takes over once every worm is completed.
     */
    private static final class PendingRitual {
        final class_243 origin;
        final int durationTicks;
        final int lockDelayTicks;
        final byte kind;
        final double minStrength;
        /**
         * Prelude age in server ticks; it only advances while this ritual is at the head of the
         * queue and the dome has not started.
         */
        int age;
        final List<WormInstance> worms;
        /**
         * Once true, tick skips all prelude steering for this ritual and runs only the dome timer,
         * worm removal and reward.
         */
        boolean domeStarted;
        int domeAge;
        /**
         * Zero means the dome clock has not been sampled yet; tick fills it from System.nanoTime
         * on the first dome tick.
         */
        long domeStartNanos;
        boolean wormsDespawned;

        PendingRitual(class_243 origin, int durationTicks, int lockDelayTicks, byte kind, double minStrength, List<WormInstance> worms) {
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

    /**
     * FIFO of rituals; only the head is ever ticked, so worms of later rituals stay where they
     * spawned until every ritual ahead of them has finished its dome.
     */
    private static final Deque<PendingRitual> pending = new ArrayDeque<>();
    /**
     * 18000 ticks is 15 minutes at 20 ticks per second, the longest a removal waits for an
     * unloaded worm to appear again.
     */
    private static final int PENDING_DESPAWN_MAX_TICKS = 18000;

    /**
     * Records a worm that could not be found when it was due for removal, so it can be removed if
     * it loads again within the countdown.
     */
    private static final class PendingWormDespawn {
        final class_3218 world;
        final UUID wormId;
        int ticksRemaining;

        PendingWormDespawn(class_3218 world, UUID wormId, int ticksRemaining) {
            this.world = world;
            this.wormId = wormId;
            this.ticksRemaining = ticksRemaining;
        }
    }

    /**
     * Keyed by worm UUID, so queuing the same worm twice refreshes its countdown instead of adding
     * a second entry.
     */
    private static final HashMap<UUID, PendingWormDespawn> pendingWormDespawns = new HashMap<>();

    /**
     * The first call runs the one-time probe; every later call returns the cached result.
     */
    public static boolean isAvailable() {
        ensureChecked();
        return available;
    }

    /**
     * Resolves the worm entity type once: if the mod is not loaded, nothing is resolved; otherwise
     * the registry is tried, then a static field read reflectively. Every failure is swallowed and
     * ends with available false.
     */
    private static void ensureChecked() {
        if (checked) return;
        // Set before any lookup, so an exception or a miss still counts as checked and the probe
        // is never retried.
        checked = true;

        FabricLoader fl = FabricLoader.getInstance();
        if (!fl.isModLoaded(MOD_NEEPMEAT)) {
            available = false;
            skywormType = null;
            return;
        }

        // Resolve entity type reflectively to tolerate upstream renames.
        // Primary: registry lookup.
        try {
            // The id is checked before it is fetched, so an unregistered id leads to the
            // reflective fallback instead of whatever the fetch would return.
            if (class_7923.field_41177.method_10250(SKYWORM_ID)) {
                var t = class_7923.field_41177.method_10223(SKYWORM_ID);
                if (t != null) {
                    skywormType = t;
                    available = true;
                    return;
                }
            }
        } catch (Throwable ignored) {}

            // Fallback: reflect into NM entity initializer.
        try {
            // Reads the public static SKYWORM field and accepts it only if it is an entity type; a
            // missing class, missing field or other type falls through.
            Class<?> nmEntities = Class.forName(NM_ENTITIES);
            Field skywormField = nmEntities.getDeclaredField("SKYWORM");
            Object value = skywormField.get(null);
            if (value instanceof class_1299<?> et) {
                skywormType = et;
                available = true;
                return;
            }
        } catch (Throwable ignored) {}

        // If NeepMeat is present but no Skyworm entity exists (removed/renamed),
        // we will degrade to "no worm" rather than crash.
        skywormType = null;
        // Reached only when both lookups failed while the mod is loaded.
        available = false;
    }

    /**
     * Identifies a ritual Skyworm via its metadata (name marker or psee_* tags).
     */
    public static boolean isRitualSkyworm(class_1297 entity) {
        // Null-safe check; a match on the custom name or on any one of the sunward, night-orbit or
        // descent tags counts, and the swallow-spin tag alone does not.
        if (entity == null) return false;

        // Name marker
        try {
            var name = entity.method_5797();
            if (name != null && PSEE_RITUAL_WORM_NAME.equals(name.getString())) {
                return true;
            }
        } catch (Throwable ignored) {}

        // Tag marker
        try {
            // A worm being steered by the approach, night-orbit or sunward branches carries one of
            // these tags; during the swallow spin all three are cleared, so only the name marker
            // identifies it then.
            if (entity.method_5752().contains(PSEE_SUNWARD_TAG)
                    || entity.method_5752().contains(PSEE_NIGHT_ORBIT_TAG)
                    || entity.method_5752().contains(PSEE_DESCENT_IK_TAG)) return true;
        } catch (Throwable ignored) {}

        return false;
    }

    /**
     * Start (or queue) the "Skyworm prelude".
     *
     * @return number of worms spawned (0 if unavailable/failed)
     */
    public static int tryStartPrelude(MinecraftServer server, class_243 origin, int durationTicks, int lockDelayTicks, byte kind, double minStrength) {
        // Returns 0 without queuing anything when the server is null, the worm type is unresolved,
        // or no player gets a worm; otherwise one PendingRitual holding every spawned worm is
        // queued.
        if (server == null) return 0;
        ensureChecked();

        if (!available || skywormType == null) return 0;

        // A null origin becomes the zero vector, which is also what gets broadcast later as the
        // ritual origin.
        class_243 baseOrigin = origin == null ? class_243.field_1353 : origin;

        int spawned = 0;
        // On a dedicated server each player gets a ritual point at their own column; otherwise all
        // worms share the given origin.
        boolean dedicated = server.method_3816();

        List<WormInstance> worms = new ArrayList<>();
        // Players who cannot receive ECLIPSE_RITUAL_S2C are skipped entirely, so they get no worm
        // and take no part in the ritual.
        for (var player : PlayerLookup.all(server)) {
            // Keep worms/messaging scoped to clients that have the PSE:E mod installed.
            if (!ServerPlayNetworking.canSend(player, PseNetworking.ECLIPSE_RITUAL_S2C)) continue;
            // On dedicated servers, don't apply PSE:E visuals/interactions in non-overworld dimensions.
            if (dedicated) {
                if (!class_1937.field_25179.equals(player.method_37908().method_27983())) {
                    continue;
                }
            }

            // Guards the cast used for spawning; a player whose world is not a server world gets
            // no worm.
            if (!(player.method_37908() instanceof class_3218 world)) continue;

            class_243 ritualPos = baseOrigin;
            // Floors the player's x and z and uses the height reported by the field_13202
            // heightmap at that column, giving the centre of the block at that height; a player at
            // x 10.7, z -3.2 maps to 10.5 and -2.5.
            if (dedicated) {
                int bx = class_3532.method_15357(player.method_23317());
                int bz = class_3532.method_15357(player.method_23321());
                int topY = world.method_8624(class_2902.class_2903.field_13202, bx, bz);
                ritualPos = new class_243((double) bx + 0.5, (double) topY + 0.5, (double) bz + 0.5);
            }

            // Creation can return null, in which case this player is skipped and gets no worm.
            class_1297 worm = skywormType.method_5883(world);
            if (worm == null) continue;

            // Target point just above the ritual position.
            class_243 targetPos = ritualPos.method_1031(0.0, 4.0, 0.0);
            // Spawn high above the target.
            class_243 startPos = targetPos.method_1031(0.0, 200.0, 0.0);

            // The worm starts 204 blocks above the ritual point, that is 200 above a target that
            // itself sits 4 above it, with zero yaw and pitch.
            worm.method_5808(startPos.field_1352, startPos.field_1351, startPos.field_1350, 0.0f, 0.0f);

            // Worm-specific visual overrides (so it isn't a straight line).
            applySkywormVisualHints(worm);

            // Start without any ritual tags.
            try {
                // Clears all three phase tags before the worm is added to the world.
                worm.method_5738(PSEE_SUNWARD_TAG);
                worm.method_5738(PSEE_NIGHT_ORBIT_TAG);
                worm.method_5738(PSEE_DESCENT_IK_TAG);
            } catch (Throwable ignored) {}

            // The UUID read just after this is what every later lookup uses, so the instance must
            // be created from this same entity.
            world.method_8649(worm);

            // The owner is the player whose loop iteration spawned the worm; the reward and
            // swallowing both key off this id.
            worms.add(new WormInstance(worm.method_5667(), world, targetPos, player.method_5667()));
            spawned++;
        }

        // Nothing is queued when every player was filtered out or no worm could be created.
        if (worms.isEmpty()) return 0;

        // Appended at the tail; if another ritual is already running, this one waits, but its
        // worms are already in the world.
        pending.addLast(new PendingRitual(baseOrigin, durationTicks, lockDelayTicks, kind, minStrength, worms));
        return spawned;
    }

    // ---- tick handling ----

    public static void tick(MinecraftServer server) {
        // Worm despawn countdown runs even when no ritual is active.
        processPendingWormDespawns();

        // The pending-despawn pass above runs on every call, before this check, so worms left from
        // finished rituals are still handled when the queue is empty.
        if (pending.isEmpty()) return;

        // Only the head ritual advances; a ritual is dequeued only after its dome ends.
        PendingRitual ritual = pending.peekFirst();
        if (ritual == null) return;

        // Once the ritual is locked, the dome runs on wall-clock time.
        if (ritual.domeStarted) {
            // The nanosecond clock is sampled lazily on the first dome tick, so time spent before
            // the dome started does not count toward it.
            if (ritual.domeStartNanos == 0L) {
                ritual.domeStartNanos = System.nanoTime();
            }
            long elapsedNanos = System.nanoTime() - ritual.domeStartNanos;
            // Converts elapsed time at 50 ms per tick, which is 20 ticks per second; 3.2 seconds
            // gives 64 ticks, and a negative difference counts as 0.
            int elapsedTicks = elapsedNanos > 0L ? (int) Math.min(Integer.MAX_VALUE, elapsedNanos / 50_000_000L) : 0;
            // Taking the max with domeAge+1 makes the dome advance at least one tick per call and
            // lets it jump ahead when server ticks run slower than wall-clock time.
            ritual.domeAge = Math.max(ritual.domeAge + 1, elapsedTicks);
            // A dome shorter than 40 ticks gives despawnAt 0, so worms are removed on the first
            // dome tick.
            int despawnAt = Math.max(0, ritual.durationTicks - DESPAWN_BEFORE_DOME_END_TICKS);
            if (!ritual.wormsDespawned) {
                // Worms still in the world keep climbing sunward throughout the dome; missing ones
                // are only logged.
                for (WormInstance inst : ritual.worms) {
                    class_1297 worm = findEntity(inst.world, inst.wormId);
                    if (worm == null) {
                        maybeLogWorm(server, inst, null, "dome-missing");
                        continue;
                    }

                    // Keep worms flying sunward during the dome.
                    tickSunwardDuringDome(inst, worm);
                    maybeLogWorm(server, inst, worm, "dome-sunward");
                }
                // Removal runs once; loaded worms are removed now, and worms not currently found
                // are handed to the pending-despawn map so they are removed if they load again
                // later.
                if (ritual.domeAge >= despawnAt) {
                    for (WormInstance inst : ritual.worms) {
                        class_1297 worm = findEntity(inst.world, inst.wormId);
                        if (worm != null) {
                            // Drops any stale pending entry, because this worm has just been
                            // removed here.
                            worm.method_31472();
                            pendingWormDespawns.remove(inst.wormId);
                        } else {
                            queuePendingWormDespawn(inst);
                        }
                    }
                    ritual.wormsDespawned = true;
                }
            }
            // The ritual stays queued until the dome reaches its full duration; only then are
            // rewards given and the entry removed.
            if (ritual.domeAge >= ritual.durationTicks) {
                Set<UUID> awarded = new HashSet<>();
                for (WormInstance inst : ritual.worms) {
                    if (inst == null) continue;
                    if (inst.ownerPlayerId == null) continue;
                    // The set lets each distinct owner receive at most one trophy per ritual, even
                    // if more than one worm was tied to them.
                    if (!awarded.add(inst.ownerPlayerId)) continue;
                    class_3222 owner = (inst.world.method_8503() == null)
                            ? null
                            : inst.world.method_8503().method_3760().method_14602(inst.ownerPlayerId);
                    // Owners who are offline or are now in another world get nothing; there is no
                    // later retry.
                    if (owner == null || owner.method_37908() != inst.world) continue;
                    giveItemOrDrop(owner, new class_1799(PseItems.ECLIPSE_TROPHY));
                }
                // Removing the head lets the next queued ritual begin its prelude on the next
                // call.
                pending.removeFirst();
            }
            return;
        }

        // Incremented before use, so the first prelude tick sees an age of 1.
        ritual.age++;
        int t = ritual.age;

        // Update motion for each worm.
        Set<class_3218> timeSkipped = new HashSet<>();
        // Each worm is updated independently; every branch below ends with continue, so one worm's
        // state never affects another's except through the shared time skip.
        for (WormInstance inst : ritual.worms) {
            class_1297 worm = findEntity(inst.world, inst.wormId);
            // A worm that cannot be found is marked completed so it cannot stall the ritual; it
            // stays completed even if it is found again later.
            if (worm == null) {
                maybeLogWorm(server, inst, null, "missing");
                inst.completed = true;
                continue;
            }

            // Kept only so the missing-worm log can report where the worm was last seen.
            inst.lastKnownPos = worm.method_19538();

            // After swallowing: orbit the player, then orbit over the target at night or fly sunward by day.
            if (inst.swallowed && t > HOVER_TICKS + DESCEND_TICKS) {
                // Night is decided per world from its time-of-day; the night time skip moves that
                // time, so a worm can move from the night branch to the day branch partway
                // through.
                boolean isNight = isNight(inst.world);
                if (isNight) {
                    // While the player is swallowed, orbit around them on the ground (short duration).
                    if (inst.swallowSpinTicks > 0 && inst.swallowSpinCenter != null) {
                        // The spin counts down first in both branches, so a worm spins for exactly
                        // the configured number of ticks before orbiting or climbing.
                        inst.swallowSpinTicks--;

                        class_3222 owner = (inst.world.method_8503() == null)
                                ? null
                                : inst.world.method_8503().method_3760().method_14602(inst.ownerPlayerId);

                        // The centre follows the owner while they are in the same world, otherwise
                        // it falls back to the stored swallow point, and it is lifted to the local
                        // surface; passing true makes the spin drive orbitVel.
                        class_243 center = getSwallowOrbitCenter(inst.world, owner, inst.swallowSpinCenter);
                        tickSwallowOrbit(inst, worm, center, true);

                        // Clear the ritual tags while spinning.
                        try {
                            worm.method_5738(PSEE_SUNWARD_TAG);
                            worm.method_5738(PSEE_NIGHT_ORBIT_TAG);
                            worm.method_5738(PSEE_DESCENT_IK_TAG);
                        } catch (Throwable ignored) {}

                        // Clear the visual hint once the orbit ends.
                        if (inst.swallowSpinTicks <= 0) {
                            try { worm.method_5738(PSEE_SWALLOW_SPIN_TAG); } catch (Throwable ignored) {}
                        }
                        maybeLogWorm(server, inst, worm, "swallow-spin");
                        continue;
                    }
                    // Deterministic spline-ish orbit over the target.
                    inst.orbitAngle += inst.orbitAngularSpeed;

                    // The orbit centre is fixed at creation; the wobble below moves the effective
                    // centre, not this field.
                    double cx = inst.orbitCenter.field_1352;
                    double cy = inst.orbitCenter.field_1351;
                    double cz = inst.orbitCenter.field_1350;

                    // Radially warp the radius for a spline-like effect.
                    double angle = inst.orbitAngle;
                    // The radius breathes by up to ±orbitRadialWobble; with radius 80 and wobble
                    // 0.15, r ranges from 68 to 92.
                    double r = inst.orbitRadius
                            * (1.0 + inst.orbitRadialWobble * Math.sin(angle * 0.90 + inst.orbitPhase));
                                        // Elevation mixes two incommensurate sines, so elev stays
                                        // within about ±0.85 and the path does not repeat every
                                        // lap.
                                        double e1 = Math.sin(angle * 0.72 + inst.orbitPhase2);
                                        double e2 = Math.sin(angle * 1.31 + inst.orbitPhase);
                                        double elev = e1 * (0.55 + 0.30 * e2);
                    // phi is used as a latitude angle; the vertical offset is sin(phi) times
                    // orbitYAmplitude, while cos(phi) shrinks the horizontal radius.
                    double phi = elev * 0.95;

                                        // Add slow wandering offsets so the orbit doesn't feel like a fixed circle.
                                        double cosPhi = Math.cos(phi);
                                        double sinPhi = Math.sin(phi);

                                        // The centre drifts by at most 8% of the current radius,
                                        // slowly, because the angle is multiplied by 0.11 and
                                        // 0.13.
                                        double wob = r * 0.08;
                                        double cx2 = cx + wob * Math.sin(angle * 0.11 + inst.orbitPhase2);
                                        double cz2 = cz + wob * Math.cos(angle * 0.13 + inst.orbitPhase);

                                        // The desired position for this tick is computed fresh
                                        // from the angle; the worm is not placed on it, only
                                        // steered toward it.
                                        double ox = cx2 + Math.cos(angle) * r * cosPhi;
                                        double oz = cz2 + Math.sin(angle) * r * cosPhi;
                                        double oy = cy + sinPhi * inst.orbitYAmplitude;

                    class_243 pos = worm.method_19538();
                    class_243 desiredPos = new class_243(ox, oy, oz);
                    // The offset to the target is used as a velocity and capped at
                    // ORBIT_MAX_SPEED, so a worm far off the path does not get a huge jump.
                    class_243 desiredVel = desiredPos.method_1020(pos);
                    double desiredSpeed = desiredVel.method_1033();
                                        if (desiredSpeed > ORBIT_MAX_SPEED && desiredSpeed > 1.0e-6) {
                                                desiredVel = desiredVel.method_1021(ORBIT_MAX_SPEED / desiredSpeed);
                    }

                    // Smooth velocity to avoid frantic corrections.
                    inst.orbitVel = inst.orbitVel.method_1021(0.86).method_1019(desiredVel.method_1021(ORBIT_STEER));

                                        // Clamp speed defensively to avoid large per-tick deltas.
                                        inst.orbitVel = clampSpeed(inst.orbitVel, ORBIT_MAX_SPEED);

                    // Position and velocity are written from the same delta so movement and
                    // reported velocity agree.
                    class_243 next = pos.method_1019(inst.orbitVel);
                    class_243 delta = next.method_1020(pos);
                    // The worm is placed directly each tick instead of being left to its own
                    // movement.
                    worm.method_23327(next.field_1352, next.field_1351, next.field_1350);

                    // Only the night-orbit tag stays set while orbiting.
                    try {
                        worm.method_5738(PSEE_SUNWARD_TAG);
                        worm.method_5780(PSEE_NIGHT_ORBIT_TAG);
                        worm.method_5738(PSEE_DESCENT_IK_TAG);
                    } catch (Throwable ignored) {}

                    // Keep motion continuous.
                    worm.method_18799(delta);
                    applyFacing(worm, delta);

                    maybeLogWorm(server, inst, worm, "orbit");

                    // Time-skip night toward day quickly while orbiting, once per world and tick.
                    if (!timeSkipped.add(inst.world)) continue;
                    // The set above lets only the first orbiting worm in each world skip time on a
                    // tick, so several worms still give 12 ticks per tick.
                    long tod = inst.world.method_8532();
                    // Advances the world time; the packet below pushes the new value to clients
                    // right away.
                    inst.world.method_29199(tod + TIME_SKIP_PER_TICK);

                    // The packet carries the world's other time value, the new time-of-day and the
                    // field_19396 game rule flag; it goes to every player in that world, including
                    // those without a worm.
                    boolean doCycle = inst.world.method_8450().method_8355(class_1928.field_19396);
                    class_2761 pkt = new class_2761(inst.world.method_8510(), inst.world.method_8532(), doCycle);
                    for (var p : PlayerLookup.world(inst.world)) {
                        p.field_13987.method_14364(pkt);
                    }

                    continue;
                }

                // Daytime: finish the swallow spin, then fly toward the sun.
                if (inst.swallowSpinTicks > 0 && inst.swallowSpinCenter != null) {
                    // Day path for the spin: the same controller with false, so it drives flyVel.
                    // Unlike the night path, the refreshed centre is stored back into
                    // swallowSpinCenter.
                    inst.swallowSpinTicks--;

                    class_3222 owner = (inst.world.method_8503() == null)
                            ? null
                            : inst.world.method_8503().method_3760().method_14602(inst.ownerPlayerId);

                    class_243 center = getSwallowOrbitCenter(inst.world, owner, inst.swallowSpinCenter);
                    // Saving the centre keeps the fallback current if the owner later leaves or
                    // goes offline.
                    inst.swallowSpinCenter = center;
                    tickSwallowOrbit(inst, worm, center, false);

                    try {
                        worm.method_5738(PSEE_SUNWARD_TAG);
                        worm.method_5738(PSEE_NIGHT_ORBIT_TAG);
                        worm.method_5738(PSEE_DESCENT_IK_TAG);
                    } catch (Throwable ignored) {}

                    if (inst.swallowSpinTicks <= 0) {
                        try { worm.method_5738(PSEE_SWALLOW_SPIN_TAG); } catch (Throwable ignored) {}
                    }
                    maybeLogWorm(server, inst, worm, "swallow-spin");
                    continue;
                }

                // flyAge starts at 1 on the first sunward tick, which is when the direction is
                // locked and the fly velocity is seeded.
                inst.flyAge++;

                // Lock the sun-ward direction on the first post-orbit tick so the fly-up is a straight line.
                // Re-lock if the lock got invalidated.
                if (inst.flyAge == 1 || inst.lockedSunwardDir == null || inst.lockedSunwardGoal == null) {
                    // The direction is taken once from the current time-of-day and then kept, so
                    // later time changes do not bend the climb.
                    inst.lockedSunwardDir = normalizeOrUp(computeSunwardDir(inst.world));
                    inst.lockedSunwardGoal = worm.method_19538().method_1019(inst.lockedSunwardDir.method_1021(SUNWARD_LOCKED_GOAL_DIST));
                }

                class_243 pos = worm.method_19538();

                // Re-anchor the goal further along the locked direction once the worm gets close to it.
                if (inst.lockedSunwardGoal != null) {
                    double dGoal = inst.lockedSunwardGoal.method_1020(pos).method_1033();
                    // A non-finite distance also resets the goal, so a corrupt goal cannot stick.
                    if (!Double.isFinite(dGoal) || dGoal < (SUNWARD_LOCKED_GOAL_DIST - 49.0)) {
                        inst.lockedSunwardGoal = pos.method_1019(inst.lockedSunwardDir.method_1021(SUNWARD_LOCKED_GOAL_DIST));
                    }
                }

                class_243 flyDir = inst.lockedSunwardDir;
                class_243 goal = inst.lockedSunwardGoal;

                class_243 toGoal = goal.method_1020(pos);
                                // Speed ramps from 0.935 on the first tick by 0.035 per tick and
                                // reaches the 2.6 cap at flyAge 48.
                                double speed = class_3532.method_15350(0.90 + inst.flyAge * 0.035, 0.90, SUNWARD_MAX_SPEED);

                // Drive toward the locked goal.
                class_243 desiredVel;
                double dist = toGoal.method_1033();
                // When the worm is on the goal, the locked direction is used so the desired
                // velocity never becomes a zero or NaN division.
                if (dist < 1.0e-6) {
                    desiredVel = flyDir.method_1021(speed);
                } else {
                    desiredVel = toGoal.method_1021(speed / dist);
                }

                // Seed the fly velocity from the worm's current motion.
                if (inst.flyAge == 1) {
                    // The first climbing velocity comes from the worm's current motion, then the
                    // night orbit velocity, then the approach velocity, so the turn into the climb
                    // has no sudden jump.
                    class_243 v0 = worm.method_18798();
                    if (v0 != null && v0.method_1027() > 1.0e-6) {
                        inst.flyVel = v0;
                    } else if (inst.orbitVel != null && inst.orbitVel.method_1027() > 1.0e-6) {
                        inst.flyVel = inst.orbitVel;
                    } else if (inst.approachVel != null && inst.approachVel.method_1027() > 1.0e-6) {
                        inst.flyVel = inst.approachVel;
                    } else {
                        // Fallback: start already aimed at the goal.
                        inst.flyVel = desiredVel;
                    }
                }

                                // Steering keeps speed between 0.90 and 2.6 and turns the heading
                                // by 10% toward the goal per tick.
                                inst.flyVel = steerVelocityPreserveSpeed(inst.flyVel, desiredVel, SUNWARD_STEER,
                                                0.90, SUNWARD_MAX_SPEED,
                                                flyDir);

                class_243 next = pos.method_1019(inst.flyVel);
                class_243 delta = next.method_1020(pos);
                worm.method_23327(next.field_1352, next.field_1351, next.field_1350);
                try {
                    worm.method_5780(PSEE_SUNWARD_TAG);
                    worm.method_5738(PSEE_NIGHT_ORBIT_TAG);
                    worm.method_5738(PSEE_DESCENT_IK_TAG);
                } catch (Throwable ignored) {}
                worm.method_18799(delta);
                applyFacing(worm, delta);

                maybeLogWorm(server, inst, worm, "sunward");

                // Finish this worm only after it has climbed for a while.
                boolean canFinish = inst.flyAge >= Math.max(MIN_SUNWARD_TICKS, SUNWARD_TICKS_BEFORE_DOME);
                // With these constants the worm completes at flyAge 120; it keeps being steered
                // sunward here until every worm is done, and later by the dome loop.
                boolean mustFinish = inst.flyAge >= MAX_SUNWARD_TICKS;
                if (canFinish || mustFinish) {
                    inst.completed = true;
                }

                continue;
            }

            // Approach branch: used by unswallowed worms, and by swallowed worms until the ritual
            // age passes 80, which then head for the fixed target instead of the player.
            class_243 pos = worm.method_19538();
            class_243 goal = inst.targetPos;
            class_3222 owner = null;
            // If we haven't swallowed yet, steer the worm toward the player.
            if (!inst.swallowed) {
                // The owner is looked up only while unswallowed; afterwards owner stays null here
                // and the swallow block below is skipped.
                owner = (inst.world.method_8503() == null)
                        ? null
                        : inst.world.method_8503().method_3760().method_14602(inst.ownerPlayerId);
                // The goal is one block above the owner's feet, matching the point used for the
                // swallow-distance check.
                if (owner != null && owner.method_37908() == inst.world) {
                    goal = owner.method_19538().method_1031(0.0, 1.0, 0.0);
                } else {
                    // The owner left or changed dimension: this worm can't swallow, so it is done.
                    inst.completed = true;
                }
            }

            class_243 toGoal = goal.method_1020(pos);
            double dist = toGoal.method_1033();
            class_243 desiredVel;
            if (dist < 1.0e-6) {
                desiredVel = class_243.field_1353;
            } else {
                // Desired speed is 22% of the distance, between 0.18 and 3.0; at 10 blocks that is
                // 2.2, and at 0.5 blocks the 0.11 result is raised to 0.18.
                double spd = Math.min(APPROACH_MAX_SPEED, Math.max(0.18, dist * APPROACH_STEER));
                desiredVel = toGoal.method_1021(spd / dist);
            }

            // Exponential smoothing whose steady state equals desiredVel, because 0.22 / (1 -
            // 0.78) is 1, so the worm eases in instead of snapping.
            inst.approachVel = inst.approachVel
                    .method_1021(0.78)
                    .method_1019(desiredVel.method_1021(APPROACH_STEER));

            inst.approachVel = clampSpeed(inst.approachVel, APPROACH_MAX_SPEED);

            class_243 next = pos.method_1019(inst.approachVel);
            class_243 delta = next.method_1020(pos);
            // The descent tag is added each approach tick while the other two phase tags are
            // cleared.
            worm.method_23327(next.field_1352, next.field_1351, next.field_1350);
            try {
                worm.method_5738(PSEE_SUNWARD_TAG);
                worm.method_5738(PSEE_NIGHT_ORBIT_TAG);
                
                // Only the descent tag is set while approaching.
                worm.method_5780(PSEE_DESCENT_IK_TAG);
            } catch (Throwable ignored) {}
            worm.method_18799(delta);
            // When the worm does not move, it is made to face straight down, so facing is always
            // defined during the descent.
            applyFacing(worm, delta.method_1027() > 1.0e-6 ? delta : new class_243(0.0, -1.0, 0.0));

            if (!inst.swallowed) {
                if (owner != null && owner.method_37908() == inst.world) {
                    class_243 ownerFeet = owner.method_19538();
                    class_243 head = ownerFeet.method_1031(0.0, 1.0, 0.0);
                    // Uses the worm position after this tick's move, so a worm can swallow on the
                    // same tick it arrives.
                    double swallowDist = head.method_1022(worm.method_19538());
                    // Damage applies to every owner, but the effigy is only taken when method_7337
                    // on the owner returns false.
                    if (swallowDist <= SWALLOW_DISTANCE) {
                        swallowPlayer(owner);
                        if (!owner.method_7337()) {
                            boolean removed = removeEffigyFrom(owner);
                            if (wormLogEnabled()) {
                                LOGGER.info("[PSEE] Worm {} swallowed player {} (removedEffigy={})", inst.wormId, owner.method_5820(), removed);
                            }
                        } else {
                            if (wormLogEnabled()) {
                                LOGGER.info("[PSEE] Worm {} swallowed player {} (creative; effigy not removed)", inst.wormId, owner.method_5820());
                            }
                        }
                        inst.swallowed = true;

                        // Start a short orbit around the player's current location.
                        inst.swallowSpinTicks = getSwallowOrbitTicks();
                        // The spin centre is where the owner stands at the moment of swallowing;
                        // the spin itself later re-reads the owner each tick.
                        class_243 spinCenter = owner.method_19538().method_1031(0.0, 1.0, 0.0);
                        inst.swallowSpinCenter = spinCenter;
                        // Seed angle from current relative position so it doesn't snap.
                        class_243 rel = worm.method_19538().method_1020(spinCenter);
                        // The starting angle is the worm's current bearing from the centre, so the
                        // first spin target is near the worm and not on the far side.
                        inst.swallowSpinAngle = Math.atan2(rel.field_1350, rel.field_1352);

                                                // Effects last 20 ticks longer than the spin, so
                                                // they are still applied on the last spin tick.
                                                applySwallowOrbitEffects(owner, inst.swallowSpinTicks + HOVER_TICKS);

                                                                                                // Sunscreen should cover the full rest of the timeline:
                                                                                                // prelude (including any day skip) + worm sync + submerged hover + dome duration.
                                                                                                // Apply it once, right when swallowing happens (we know the full sequence length at that point).
                                                                                                try {
                                                                                                        // ticksUntilDay stays 0 by day; at night it is the
                                                                                                        // time left until 23000, for example 3000 at
                                                                                                        // time-of-day 20000.
                                                                                                        int ticksUntilDay = 0;
                                                                                                        if (isNight(inst.world)) {
                                                                                                                // The modulo can be negative for a negative world
                                                                                                                // time, so it is shifted back into the 0 to 23999
                                                                                                                // range.
                                                                                                                long tod = inst.world.method_8532() % DAY_LENGTH;
                                                                                                                if (tod < 0) tod += DAY_LENGTH;
                                                                                                                if (tod >= NIGHT_START && tod < NIGHT_END) {
                                                                                                                        long dt = NIGHT_END - tod;
                                                                                                                        if (dt > 0) ticksUntilDay = (int) Math.min(Integer.MAX_VALUE, dt);
                                                                                                                }
                                                                                                        }

                                                                                                        // Prelude phases: swallow(at t) -> orbit -> sky.
                                                                                                        // Remaining time here approximates: rest of approach + night skip + orbit + sky + descend.
                        int remainingApproach = 0;
                        // At prelude age 50, 30 approach ticks remain; at 80 or later none do.
                        int approachPhaseEnd = HOVER_TICKS + DESCEND_TICKS;
                        if (t < approachPhaseEnd) {
                            remainingApproach = approachPhaseEnd - t;
                        }

                                                                                                        // Each step adds one phase, saturating at
                                                                                                        // Integer.MAX_VALUE; the sum uses the maximum
                                                                                                        // sunward time and not the 120 at which worms
                                                                                                        // actually complete.
                                                                                                        int preludeUpperBound = remainingApproach;
                                                                                                        preludeUpperBound = Math.min(Integer.MAX_VALUE, preludeUpperBound + ticksUntilDay);
                                                                                                        preludeUpperBound = Math.min(Integer.MAX_VALUE, preludeUpperBound + getSwallowOrbitTicks());
                                                                                                        preludeUpperBound = Math.min(Integer.MAX_VALUE, preludeUpperBound + MAX_SUNWARD_TICKS);
                                                                                                        preludeUpperBound = Math.min(Integer.MAX_VALUE, preludeUpperBound + DESCEND_TICKS);

                                                                                                        // Example: at age 50 and time-of-day 20000, with 100
                                                                                                        // orbit ticks and a 600-tick dome, the total is
                                                                                                        // 30+3000+100+360+60+600+40 = 4190 ticks.
                                                                                                        int dome = ritual.durationTicks;
                                                                                                        if (dome < 0) dome = 0;

                                                                                                        int total = preludeUpperBound;
                                                                                                        total = (int) Math.min(Integer.MAX_VALUE, (long) total + (long) dome);
                                                                                                        // Small buffer to tolerate variable timing.
                                                                                                        total = (int) Math.min(Integer.MAX_VALUE, (long) total + 40L);

                                                                                                        // Wrapped with the steps above in a try, so any
                                                                                                        // failure while computing or applying the sunscreen
                                                                                                        // is ignored and swallowing goes ahead.
                                                                                                        EclipseSync.applySolarApocalypseSunscreenOnce(owner, total);
                                                                                                } catch (Throwable ignored) {
                                                                                                }

                        // Mark the worm as spinning around the swallowed player.
                        try { worm.method_5780(PSEE_SWALLOW_SPIN_TAG); } catch (Throwable ignored) {}
                    }
                }
            }

            // The label depends on swallowed, so a swallowed worm still descending to the target
            // logs as approach.
            maybeLogWorm(server, inst, worm, inst.swallowed ? "approach" : "approach-player");
        }

        // Only release the ritual once all worms are done.
        boolean allDone = true;
        // A worm whose owner left or whose entity went missing is already completed, so only
        // climbing worms still in progress hold the ritual back.
        for (WormInstance inst : ritual.worms) {
            if (!inst.completed) {
                allDone = false;
                break;
            }
        }
        // The ritual stays at the head of the queue as the dome timer; domeStartNanos is still 0,
        // so the wall clock starts on the next call.
        if (allDone) {
            // Broadcast and start the dome-phase countdown. Do NOT remove the ritual entry;
            // it remains as the dome timer.
            EclipseSync.broadcastEclipseRitual(
                    server,
                    ritual.origin,
                    ritual.durationTicks,
                    ritual.lockDelayTicks,
                    ritual.kind,
                    ritual.minStrength
            );
            ritual.domeStarted = true;
            ritual.domeAge = 0;
        }
    }

    /**
     * False for a null world and when the dimension check used by computeSunwardDir fails; there
     * the prelude always takes the day path.
     */
    private static boolean isNight(class_3218 world) {
        if (world == null) return false;
        if (!world.method_8597().comp_642()) return false;
        long tod = world.method_8532() % DAY_LENGTH;
        return tod >= NIGHT_START && tod < NIGHT_END;
    }

    /**
     * Any exception from the UUID lookup counts as not found, so callers only need to handle null.
     */
    private static class_1297 findEntity(class_3218 world, UUID uuid) {
        try {
            return world.method_14190(uuid);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Entries missing a world or id are ignored; an existing entry has its countdown raised back
     * to the maximum and is not replaced.
     */
    private static void queuePendingWormDespawn(WormInstance inst) {
        if (inst == null || inst.world == null || inst.wormId == null) return;
        PendingWormDespawn cur = pendingWormDespawns.get(inst.wormId);
        if (cur != null) {
            cur.ticksRemaining = Math.max(cur.ticksRemaining, PENDING_DESPAWN_MAX_TICKS);
            return;
        }
        pendingWormDespawns.put(inst.wormId, new PendingWormDespawn(inst.world, inst.wormId, PENDING_DESPAWN_MAX_TICKS));
    }

    /**
     * Each call retries every pending worm: a worm that is found is removed and dropped from the
     * map, otherwise its countdown decreases by one.
     */
    private static void processPendingWormDespawns() {
        if (pendingWormDespawns.isEmpty()) return;
        Iterator<Map.Entry<UUID, PendingWormDespawn>> it = pendingWormDespawns.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, PendingWormDespawn> entry = it.next();
            PendingWormDespawn pd = entry.getValue();
            if (pd == null || pd.world == null || pd.wormId == null) {
                it.remove();
                continue;
            }
            class_1297 worm = findEntity(pd.world, pd.wormId);
            if (worm != null) {
                worm.method_31472();
                it.remove();
                continue;
            }
            // Entries whose worm never loads again are dropped after 18000 tries, so the map
            // cannot grow without bound.
            pd.ticksRemaining--;
            if (pd.ticksRemaining <= 0) {
                it.remove();
            }
        }
    }

    /**
     * Maps time-of-day to a heading that turns once around the compass per day, with the up
     * component clamped so it never points down.
     */
    private static class_243 computeSunwardDir(class_3218 world) {
        if (!world.method_8597().comp_642()) {
            // No daylight cycle: head straight up.
            return new class_243(0.0, 1.0, 0.0);
        }

        long tod = world.method_8532() % DAY_LENGTH;

        // Choose a deterministic sky path across the day/night cycle (continuous heading).
        double dayFrac = tod / 24000.0;
        // tod 6000 gives angle π/2 and heading (0, 1, 1) normalized; tod 18000 gives (0, -1, -1),
        // whose y becomes 0.35, so the worm climbs only gently.
        double angle = dayFrac * Math.PI * 2.0;

        double x = Math.cos(angle);
        double z = Math.sin(angle);
        double y = Math.sin(angle);

        // Never head under the horizon.
        if (y < 0.0) y = MIN_UPWARD_WHEN_BELOW_HORIZON;

        // The length is never zero here, because x and z are a cosine and sine pair; the guard
        // only protects the division.
        class_243 dir = new class_243(x, y, z);
        double len = dir.method_1033();
        if (len < 1.0e-6) {
            return new class_243(0.0, 1.0, 0.0);
        }
        return dir.method_1021(1.0 / len);
    }

    /**
     * Dome-phase version of the sunward step: it keeps flyAge growing, so speed stays at the cap,
     * and it reseeds flyVel only if it is missing or near zero.
     */
    private static void tickSunwardDuringDome(WormInstance inst, class_1297 worm) {
        if (inst == null || worm == null) return;
        inst.flyAge++;

        // Ensure we have a locked sun-ward direction; if not, (re)compute it.
        if (inst.lockedSunwardDir == null || inst.lockedSunwardGoal == null) {
            inst.lockedSunwardDir = normalizeOrUp(computeSunwardDir(inst.world));
            inst.lockedSunwardGoal = worm.method_19538().method_1019(inst.lockedSunwardDir.method_1021(SUNWARD_LOCKED_GOAL_DIST));
        }

        class_243 pos = worm.method_19538();
        if (inst.lockedSunwardGoal != null) {
            double dGoal = inst.lockedSunwardGoal.method_1020(pos).method_1033();
            if (!Double.isFinite(dGoal) || dGoal < (SUNWARD_LOCKED_GOAL_DIST - 49.0)) {
                inst.lockedSunwardGoal = pos.method_1019(inst.lockedSunwardDir.method_1021(SUNWARD_LOCKED_GOAL_DIST));
            }
        }

        class_243 flyDir = inst.lockedSunwardDir;
        class_243 goal = inst.lockedSunwardGoal;

        class_243 toGoal = goal.method_1020(pos);
        double speed = class_3532.method_15350(0.90 + inst.flyAge * 0.035, 0.90, SUNWARD_MAX_SPEED);

        class_243 desiredVel;
        double dist = toGoal.method_1033();
        if (dist < 1.0e-6) {
            desiredVel = flyDir.method_1021(speed);
        } else {
            desiredVel = toGoal.method_1021(speed / dist);
        }

        // Unlike the prelude climb, there is no orbit or approach fallback: the worm's own motion
        // is used, else the desired velocity.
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
            // Ensure supporting tags are disabled during dome behavior.
            worm.method_5738(PSEE_NIGHT_ORBIT_TAG);
            worm.method_5738(PSEE_DESCENT_IK_TAG);
        } catch (Throwable ignored) {}

        worm.method_18799(delta);
        applyFacing(worm, delta);
    }

    /**
     * Returns a unit vector, or straight up for null, zero-length or non-finite input, so callers
     * can always scale the result.
     */
    private static class_243 normalizeOrUp(class_243 v) {
        if (v == null) return new class_243(0.0, 1.0, 0.0);
        double len = v.method_1033();
        if (!Double.isFinite(len) || len < 1.0e-6) {
            return new class_243(0.0, 1.0, 0.0);
        }
        return v.method_1021(1.0 / len);
    }

    /**
     * Any failure reading the config disables logging instead of throwing from the tick.
     */
    private static boolean wormLogEnabled() {
        try {
            return PseCommonConfig.get().enableWormLogging;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Throttled diagnostics: a phase change always logs; otherwise at most once per 20 server
     * ticks per worm, and always when the server tick reads 0.
     */
    private static void maybeLogWorm(MinecraftServer server, WormInstance inst, class_1297 worm, String phase) {
        if (!wormLogEnabled()) return;
        if (inst == null) return;

        int tick = (server == null) ? 0 : server.method_3780();
        boolean phaseChanged = phase != null && !phase.equals(inst.lastPhase);
        // The phase is saved before logging, so a missing-worm warning reports the phase that was
        // just passed in.
        if (!phaseChanged && tick != 0 && (tick - inst.lastLogTick) < 20) return;

        inst.lastLogTick = tick;
        if (phase != null) inst.lastPhase = phase;

        // A missing worm logs only its last known position, since there is no entity to query.
        if (worm == null) {
            LOGGER.warn("[PSEE] Worm {} missing during phase={} lastPos={} swallowed={}",
                    inst.wormId, inst.lastPhase, inst.lastKnownPos, inst.swallowed);
            return;
        }

        class_243 pos = worm.method_19538();
        class_243 v = worm.method_18798();
        double spd = (v == null) ? 0.0 : v.method_1033();

        // Owner context
        double ownerDist = Double.NaN;
        boolean ownerPresent = false;
        try {
            if (server != null && inst.ownerPlayerId != null) {
                var owner = server.method_3760().method_14602(inst.ownerPlayerId);
                if (owner != null && owner.method_37908() == inst.world) {
                    ownerPresent = true;
                    ownerDist = owner.method_19538().method_1022(pos);
                }
            }
        } catch (Throwable ignored) {}

        boolean removed = false;
        try {
            removed = worm.method_31481();
        } catch (Throwable ignored) {}

        // Instability heuristics
        boolean anomaly = (v == null);
        // A worm counts as unusual if its velocity is null or non-finite, its position is
        // non-finite, or its speed exceeds 12 blocks per tick; these log at warn level.
        if (v != null) {
            if (!Double.isFinite(v.field_1352) || !Double.isFinite(v.field_1351) || !Double.isFinite(v.field_1350)) anomaly = true;
            if (!Double.isFinite(pos.field_1352) || !Double.isFinite(pos.field_1351) || !Double.isFinite(pos.field_1350)) anomaly = true;
            if (spd > 12.0) anomaly = true; // way above max speeds used by this controller
        }

        if (anomaly) {
            LOGGER.warn("[PSEE] Worm {} anomaly phase={} pos={} vel={} speed={} ownerPresent={} ownerDist={} removed={}",
                    inst.wormId, inst.lastPhase, pos, v, spd, ownerPresent, ownerDist, removed);
        } else {
            LOGGER.info("[PSEE] Worm {} phase={} pos={} vel={} speed={} ownerPresent={} ownerDist={} removed={}",
                    inst.wormId, inst.lastPhase, pos, v, spd, ownerPresent, ownerDist, removed);
        }
    }

     /**
      * Scales a vector down to length max and leaves it unchanged when within the limit, near
      * zero, or of NaN length, since !(len > max) is true for NaN; null becomes the zero vector.
      */
     private static class_243 clampSpeed(class_243 v, double max) {
        if (v == null) return class_243.field_1353;
        double len = v.method_1033();
        if (!(len > max) || len < 1.0e-8) return v;
        return v.method_1021(max / len);
    }

    /**
     * Configured spin length clamped to 1 to 400 ticks, with 100 if the config cannot be read.
     */
    private static int getSwallowOrbitTicks() {
        try {
            int v = PseCommonConfig.get().neepMeatSwallowOrbitTicks;
            return Math.max(1, Math.min(400, v));
        } catch (Throwable ignored) {
            return 100;
        }
    }

    /**
     * Spin radius clamped to 1 to 32 blocks; a non-finite value or a config failure gives 6.
     */
    private static double getSwallowOrbitRadius() {
        try {
            double v = PseCommonConfig.get().neepMeatSwallowOrbitRadius;
            if (!Double.isFinite(v)) return 6.0;
            return class_3532.method_15350(v, 1.0, 32.0);
        } catch (Throwable ignored) {
            return 6.0;
        }
    }

    /**
     * Maximum spin speed clamped to 0.5 to 20 blocks per tick; a non-finite value or a config
     * failure gives 9.
     */
    private static double getSwallowOrbitMaxSpeed() {
        try {
            double v = PseCommonConfig.get().neepMeatSwallowOrbitMaxSpeed;
            if (!Double.isFinite(v)) return 9.0;
            return class_3532.method_15350(v, 0.5, 20.0);
        } catch (Throwable ignored) {
            return 9.0;
        }
    }

    /**
     * Uses the owner's feet when they are in this world, otherwise the fallback, then lifts the y
     * to just above the nearest surface below, scanning at most 48 blocks down.
     */
    private static class_243 getSwallowOrbitCenter(class_3218 world, class_3222 owner, class_243 fallbackCenter) {
        if (world == null) return fallbackCenter;

        class_243 base = fallbackCenter;
        if (owner != null && owner.method_37908() == world) {
            base = owner.method_19538();
        }

        try {
            int x = class_3532.method_15357(base.field_1352);
            int z = class_3532.method_15357(base.field_1350);
            int aroundY = class_3532.method_15357(base.field_1351);
            // If the owner hovers 10 blocks above ground at y 80, the surface is about 70.0, so y
            // stays 80; if the fallback sits at y 60 below a 70.0 surface, y becomes 70.05.
            double groundSurfaceY = findLocalSurfaceY(world, x, aroundY, z, 48);

            // Keep the center at/above the local surface so orbit vectors don't head downward into stone.
            double y = Math.max(base.field_1351, groundSurfaceY + 0.05);
            return new class_243(base.field_1352, y, base.field_1350);
        } catch (Throwable ignored) {
            return base;
        }
    }

    /**
     * Walks down from startY, clamped into the world's height range, and returns the first y whose
     * block below passes the method_51366 test; if none is found within maxDown, it uses the
     * field_13203 heightmap height.
     */
    private static double findLocalSurfaceY(class_3218 world, int x, int startY, int z, int maxDown) {
        if (world == null) return startY;
        int bottomY = world.method_31607();
        // Clamping to bottomY + 1 keeps the block below the scan position inside the world.
        int y = class_3532.method_15340(startY, bottomY + 1, world.method_31600());
        int limit = Math.max(bottomY + 1, y - Math.max(0, maxDown));
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int curY = y; curY >= limit; curY--) {
            // The block checked is the one under curY, so the returned value is the height to
            // stand on.
            pos.method_10103(x, curY - 1, z);
            try {
                if (world.method_8320(pos).method_51366()) {
                    return curY;
                }
            } catch (Throwable ignored) {}
        }
        // Reached when nothing in range matched; if the heightmap call fails too, the original
        // start height comes back.
        try {
            return world.method_8624(class_2902.class_2903.field_13203, x, z);
        } catch (Throwable ignored) {
            return startY;
        }
    }

    /**
     * Steers the worm along a moving target on the dome-shaped path around the swallowed player,
     * writing orbitVel when useOrbitVel is true and flyVel otherwise. It must run after
     * swallowSpinTicks has been decremented, since the eased age is read from the remaining count.
     */
    private static void tickSwallowOrbit(WormInstance inst, class_1297 worm, class_243 center, boolean useOrbitVel) {
        if (inst == null || worm == null || center == null) return;

        applySkywormSwallowOrbitVisualHints(worm);

        // All three config values are read on every call, so config changes take effect mid-spin.
        int totalTicks = Math.max(1, getSwallowOrbitTicks());
        double radius = getSwallowOrbitRadius();
        double maxSpeed = getSwallowOrbitMaxSpeed();
        int remaining = Math.max(0, inst.swallowSpinTicks);

        // Smoothly bring the worm onto the short "dome" path after summoning.
        int age = class_3532.method_15340(totalTicks - remaining, 0, totalTicks);
        // With the default 100 ticks, easing lasts 33 ticks, because it is a third of the length
        // clamped to 8 to 40.
        int easeTicks = Math.min(40, Math.max(8, totalTicks / 3));
        double t = easeTicks <= 0 ? 1.0 : class_3532.method_15350(age / (double) easeTicks, 0.0, 1.0);
        double smooth = t * t * (3.0 - 2.0 * t);
        double startMul = 1.0;
        // The smoothstep factor interpolates from startMul to 1.0; with startMul at 1.0 the radius
        // equals the configured radius at every age.
        double radiusNow = radius * class_3532.method_16436(smooth, startMul, 1.0);

        // Scale the angular step so the orbit moves at least at a fraction of the max speed.
        double baseAngular = (Math.PI * 2.0) / (double) totalTicks;
        // baseCircSpeed is the speed needed for one lap over the whole spin; targetSpeed raises it
        // to at least 35% of the maximum speed.
        double baseCircSpeed = (Math.PI * 2.0) * Math.max(0.25, radiusNow) / (double) totalTicks;
        double targetSpeed = Math.min(maxSpeed, Math.max(baseCircSpeed, maxSpeed * 0.35));
        double speedMul = targetSpeed / Math.max(1.0e-6, baseCircSpeed);
        speedMul = class_3532.method_15350(speedMul, 1.0, 6.0);
        // With defaults, 6 blocks, 100 ticks and speed 9: the base speed is 0.377, the target
        // 3.15, and the ratio of 8.36 is clamped to 6, so the step is 0.377 rad and a lap takes
        // about 17 ticks.
        double angularStep = baseAngular * speedMul;

        inst.swallowSpinAngle += angularStep;
        double angle = inst.swallowSpinAngle;

        // Sampling the path at this angle and the next one gives both where the worm should be and
        // the direction the path is moving.
        class_243 desiredPosNow = computeSwallowDomePos(inst, center, radiusNow, angle);
        class_243 desiredPosNext = computeSwallowDomePos(inst, center, radiusNow, angle + angularStep);

        class_243 pos = worm.method_19538();

        // Velocity-follow controller: moving target in a rotating frame tends to lag.
        // Drive the worm along the moving path by blending toward the tangent direction
        // between current and next desired points, plus a gentle error correction term.
        class_243 tangentVel = desiredPosNext.method_1020(desiredPosNow);
        // The tangent alone would let the worm lag behind a moving target; the correction pulls it
        // back onto the path at 18% of the gap per tick, limited to 35% of the maximum speed.
        class_243 toPath = desiredPosNow.method_1020(pos);

        // Keep corrections small so acceleration stays smooth.
        class_243 corr = clampSpeed(toPath.method_1021(0.18), maxSpeed * 0.35);
        class_243 desiredVel = tangentVel.method_1019(corr);
        desiredVel = clampSpeed(desiredVel, maxSpeed);

        // Both branches blend 70% old and 30% new, then clamp; the branch chosen only decides
        // which accumulator carries over into the next phase.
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

    /**
     * Pure function of angle and the worm's two swallow phases: the same inputs always give the
     * same point, which lets the caller sample the path one step ahead.
     */
    private static class_243 computeSwallowDomePos(WormInstance inst, class_243 center, double radius, double angle) {
        if (inst == null || center == null) return center == null ? class_243.field_1353 : center;

        // Additional low-frequency waves make the path feel less like a perfect loop.
        double n1 = Math.sin(angle * 1.31 + inst.swallowOrbitPhase2);
        double n2 = Math.sin(angle * 0.77 + inst.swallowOrbitPhase);
        double n3 = Math.sin(angle * 2.07 + inst.swallowOrbitPhase2);

        double h2 = Math.sin(angle * 2.0 + inst.swallowOrbitPhase);
        double h3 = Math.sin(angle * 3.0 + inst.swallowOrbitPhase2);

        // Irregular harmonic shaping: a "dome" height profile from a latitude belt
        // plus a couple of higher-frequency harmonics that don't align with the base orbit.
        double h5 = Math.sin(angle * 5.0 + inst.swallowOrbitPhase * 0.7 + inst.swallowOrbitPhase2 * 0.3);

        // Horizontal radius varies smoothly (no hard jumps).
        double rEff = radius * (1.0 + 0.1 * n1 + 0.12 * h2 + 0.06 * h3);

        // Latitude: bounded between a minimum belt and an upward arch.
        double maxPhi = 1.05;
        // Latitude fraction between 0.10 and 0.95; times 1.05 rad that is about 6 to 57 degrees
        // above the centre.
        double t = 0.40 + 0.30 * n2 + 0.10 * n3 + 0.10 * h5;
        t = class_3532.method_15350(t, 0.10, 0.95);
        // rEff stays positive because its factor is at least 1 - 0.28, so sin(phi) keeps the
        // height offset at or above the centre.
        double phi = t * maxPhi;

        // Slight anisotropy so the dome shape isn't perfectly circular.
        double aniso = 1.0 + 0.14 * h2 - 0.08 * h3;
        // The horizontal radius shrinks as latitude rises and is stretched by ±22% with the angle,
        // giving an uneven dome.
        double hr = (rEff * Math.cos(phi)) * aniso;
        double yOff = rEff * Math.sin(phi);

        // Controlled vertical shaping (visual "ribs"), never below the center.
        yOff *= (0.92 + 0.08 * Math.sin(angle * 1.9 + inst.swallowOrbitPhase));
        if (yOff < 0.0) yOff = 0.0;

        // Angular offset keeps it orbiting (and longitude-forward), not jittering.
        double theta = angle + (0.28 * h2) + (0.14 * h3) + (0.10 * h5);
        // theta moves ahead with the angle plus bounded offsets of at most 0.52 rad, so the worm
        // keeps circling in one direction.
        double ox = center.field_1352 + Math.cos(theta) * hr;
        double oz = center.field_1350 + Math.sin(theta) * hr;
        double oy = center.field_1351 + yOff;
        return new class_243(ox, oy, oz);
    }

    /**
     * Runs on every spin tick; method absence or failure is ignored, so other worm types just skip
     * these hints.
     */
    private static void applySkywormSwallowOrbitVisualHints(class_1297 worm) {
        // Keep the head very straight while orbiting the player.
        try {
            invokeIfPresent(worm, "setAllowWobble", boolean.class, false);
            invokeIfPresent(worm, "setFromBelow", boolean.class, false);
        } catch (Throwable ignored) {
            // ignore
        }
    }

    /**
     * Turns the current velocity toward the desired one by blending their unit directions with
     * weight steer, and moves speed linearly toward the desired speed, clamped to the given range.
     * Example: speed 1.0, desired 2.0, steer 0.1 gives 1.1.
     */
    private static class_243 steerVelocityPreserveSpeed(class_243 current, class_243 desired, double steer, double minSpeed, double maxSpeed, class_243 fallbackDir) {
        if (desired == null) return clampSpeed(current == null ? class_243.field_1353 : current, maxSpeed);
        class_243 cur = current;
        // A null or non-finite current velocity is replaced by the desired one, so the result
        // starts at the target.
        if (cur == null || !isFinite(cur)) cur = desired;

        double curLen = cur.method_1033();
        double desLen = desired.method_1033();
        // Non-finite lengths give a velocity along the fallback direction, or straight up, at
        // minSpeed clamped to 0 to maxSpeed.
        if (!Double.isFinite(curLen) || !Double.isFinite(desLen)) {
            class_243 dir = (fallbackDir != null && fallbackDir.method_1027() > 1.0e-8)
                    ? fallbackDir
                    : new class_243(0.0, 1.0, 0.0);
            double dLen = dir.method_1033();
            if (dLen < 1.0e-8) {
                dir = new class_243(0.0, 1.0, 0.0);
                dLen = 1.0;
            }
            return dir.method_1021(class_3532.method_15350(minSpeed, 0.0, maxSpeed) / dLen);
        }

        class_243 curDir;
        // A near-zero current velocity has no direction, so the fallback direction, then the
        // desired one, then straight up is used as the heading.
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
            // If desired is nearly zero, keep heading.
            desDir = curDir;
        }

        // If the two directions are opposite and the blend cancels out, the desired direction is
        // used.
        class_243 blendedDir = curDir.method_1021(1.0 - steer).method_1019(desDir.method_1021(steer));
        double bLen = blendedDir.method_1033();
        if (bLen > 1.0e-6) {
            blendedDir = blendedDir.method_1021(1.0 / bLen);
        } else {
            blendedDir = desDir;
        }

        // Speed is clamped to the range even when both inputs are below minSpeed, so the climb
        // never stalls.
        double rawSpeed = curLen + (desLen - curLen) * steer;
        double spd = class_3532.method_15350(rawSpeed, minSpeed, maxSpeed);
        return blendedDir.method_1021(spd);
    }

    /**
     * Null counts as not finite.
     */
    private static boolean isFinite(class_243 v) {
        if (v == null) return false;
        return Double.isFinite(v.field_1352) && Double.isFinite(v.field_1351) && Double.isFinite(v.field_1350);
    }

    // ---- player interactions ----

    private static void swallowPlayer(class_3222 player) {
        // Health 2.5 takes 1.5 damage and health 1.0 takes none; the amount is capped to the
        // health read just before the hit.
        if (player == null) return;

        // Deal a little damage, but never bring the player below 1 HP.
        try {
            float health = player.method_6032();
            float maxDmg = Math.max(0.0f, health - 1.0f);
            float dmg = Math.min(SWALLOW_DAMAGE, maxDmg);
            if (dmg > 0.0f) {
                player.method_5643(player.method_48923().method_48830(), dmg);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Takes one effigy from the first matching stack: the two stacks queried first, then each
     * inventory slot by index. It returns true only if one was removed, and any failure returns
     * false.
     */
    private static boolean removeEffigyFrom(class_3222 player) {
        if (player == null) return false;
        try {
            if (player.method_6047() != null && player.method_6047().method_31574(PseItems.ECLIPSE_EFFIGY)) {
                player.method_6047().method_7934(1);
                return true;
            }
            if (player.method_6079() != null && player.method_6079().method_31574(PseItems.ECLIPSE_EFFIGY)) {
                player.method_6079().method_7934(1);
                return true;
            }
            // A hit in the first two checks returns early, so at most one effigy is removed per
            // swallow.
            for (int i = 0; i < player.method_31548().method_5439(); i++) {
                if (player.method_31548().method_5438(i).method_31574(PseItems.ECLIPSE_EFFIGY)) {
                    player.method_31548().method_5434(i, 1);
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Applies the three effects with the same duration, at least 1 tick and amplifier 0; a null
     * owner throws inside the try and nothing is applied.
     */
    private static void applySwallowOrbitEffects(class_3222 owner, int durationTicks) {
        try {
            int d = Math.max(1, durationTicks);
            owner.method_6092(new class_1293(class_1294.field_5919, d, 0, true, false, true)); // blindness
            owner.method_6092(new class_1293(class_1294.field_5916, d, 0, true, false, true)); // nausea
                        owner.method_6092(new class_1293(class_1294.field_38092, d, 0, true, false, true)); // darkness
        } catch (Throwable ignored) {}
    }

    /**
     * Works on a derived stack so the caller's stack is left as passed; empty or null input does
     * nothing.
     */
    private static void giveItemOrDrop(class_3222 player, class_1799 stack) {
        if (player == null || stack == null || stack.method_7960()) return;
        try {
            class_1799 toGive = stack.method_7972();
            // Whatever insertion leaves, a stack that is not empty, is dropped for the player.
            boolean inserted = player.method_31548().method_7394(toGive);
            if (!inserted && !toGive.method_7960()) {
                // Drop at player's feet.
                player.method_7328(toGive, false);
            }
        } catch (Throwable ignored) {}
    }

    // ---- worm steering ----

    private static void applyFacing(class_1297 entity, class_243 direction) {
        // Zero-length or null directions are ignored, so an entity that is not moving keeps its
        // last facing.
        if (direction == null) return;
        class_243 dir = direction;
        double len = dir.method_1033();
        if (len < 1.0e-6) return;
        dir = dir.method_1021(1.0 / len);

        // Yaw is derived from the x and z components and pitch is the negative arcsine of y, both
        // in degrees; straight down gives a pitch of 90.
        float yaw = (float) (class_3532.method_15349(dir.field_1352, dir.field_1350) * (180.0 / Math.PI));
        float pitch = (float) (-Math.asin(class_3532.method_15350(dir.field_1351, -1.0, 1.0)) * (180.0 / Math.PI));

        // The same yaw goes to three rotation setters, so they all agree.
        entity.method_36456(yaw);
        entity.method_36457(pitch);
        entity.method_5847(yaw);
        entity.method_5636(yaw);
    }

    /**
     * Applied once at spawn: turns wobble on, turns from-below off, sets the bulge from the worm's
     * length, and gives the worm the marker name with the name display turned off.
     */
    private static void applySkywormVisualHints(class_1297 worm) {
        // Use reflection so we don't hard-depend on NeepMeat API surface.
        // Enable wobble and keep a bulge along the body so it reads as a serpent.
        try {
            // getLength is invoked directly, so if it is missing the exception skips everything
            // else here, including the marker name.
            Method getLength = worm.getClass().getMethod("getLength");
            Object lenObj = getLength.invoke(worm);
            // A non-Integer length falls back to 50, which gives a bulge of 49.
            int length = (lenObj instanceof Integer i) ? i : 50;

            invokeIfPresent(worm, "setAllowWobble", boolean.class, true);

            invokeIfPresent(worm, "setFromBelow", boolean.class, false);

            // Keep some mass in the body so it doesn't read as a line.
            invokeIfPresent(worm, "setBulge", int.class, Math.max(-1, length - 1));
            invokeIfPresent(worm, "setBulgeDirection", int.class, -1);

            // Give the worm a hidden custom name for identification
            try {
                // This name is what isRitualSkyworm matches first; it is set only when getLength
                // succeeded above.
                worm.method_5665(class_2561.method_43470(PSEE_RITUAL_WORM_NAME));
                worm.method_5880(false);
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {
        }
    }

    /**
     * Finds a public method with exactly this parameter type and invokes it; a missing method,
     * wrong signature or exception thrown by the call is ignored.
     */
    private static void invokeIfPresent(Object target, String name, Class<?> argType, Object arg) {
        try {
            Method m = target.getClass().getMethod(name, argType);
            m.invoke(target, arg);
        } catch (Throwable ignored) {
            // Method not present or signature changed; ignore.
        }
    }
}
