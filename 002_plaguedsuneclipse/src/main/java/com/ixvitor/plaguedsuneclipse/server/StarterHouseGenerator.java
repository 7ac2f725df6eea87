/*
 * Places a structure template named by TEMPLATE_ID into the overworld once per world, retrying
 * until it succeeds. tick is the periodic entry point: it skips all work once the persisted flag
 * says the house exists, throttles attempts to one per ATTEMPT_INTERVAL_TICKS, and then calls
 * tryGenerate. tryGenerate loads the template and asks findPreferredStructureBlockPos for a
 * surface anchor near spawn. It turns that anchor into a placement origin with the RELATIVE
 * offsets, places the template, and sets the flag in StarterHousePersistentState only on success.
 * The search scores each candidate with getFootprintRoughness and evaluateAbovegroundClearance,
 * and a column in an unloaded chunk rejects the candidate instead of being read.
 */
package com.ixvitor.plaguedsuneclipse.server;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Places a prebuilt starter house structure template near world spawn, once per world.
 */
public final class StarterHouseGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/StarterHouse");

    /** Structure template id. */
    private static final class_2960 TEMPLATE_ID = new class_2960("plaguedsuneclipse", "starter_house");

    /** Search radius around world spawn. */
    private static final int SEARCH_RADIUS_BLOCKS = 24;

    /**
     * Offset from a candidate surface position to the structure placement origin.
     */
    private static final int RELATIVE_X = -8;
    /**
     * The same three offsets are applied in tryGenerate, getFootprintRoughness and
     * evaluateAbovegroundClearance, so the search scores exactly the box that placement will fill;
     * changing one value moves both.
     */
    private static final int RELATIVE_Y = -2;
    private static final int RELATIVE_Z = -12;

    /**
     * Max allowed absolute difference between any footprint surface height and a chosen anchor.
     * Keeps spawns from trying to bridge big dips/hills.
     */
    private static final int MAX_FOOTPRINT_SLOPE = 4;

    /**
     * Don't run the (somewhat expensive) search every tick.
     * 100 ticks = ~5 seconds.
     */
    private static final long ATTEMPT_INTERVAL_TICKS = 100L;

    /**
     * Static, so it is shared by every world the server process opens and is not saved. Game time
     * is not negative, so the initial 0 lets the first tick attempt at once.
     */
    private static long nextAttemptGameTime = 0L;

    private StarterHouseGenerator() {
    }

    /**
     * Meant to be called repeatedly; once the flag is set, each call costs only the world and
     * state lookups.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }

        class_3218 world = server.method_3847(class_1937.field_25179);
        if (world == null) {
            return;
        }

        // Checked before the throttle, so once the house exists no further attempts are scheduled.
        StarterHousePersistentState state = StarterHousePersistentState.get(server);
        if (state.isGenerated()) {
            return;
        }

        long now = world.method_8510();
        // A time more than one interval ahead was set in another world of this session.
        if (now < nextAttemptGameTime && nextAttemptGameTime - now <= ATTEMPT_INTERVAL_TICKS) {
            return;
        }
        // Scheduled before the attempt, so a failed attempt waits a full interval, e.g. now=550
        // sets the next attempt to 650.
        nextAttemptGameTime = now + ATTEMPT_INTERVAL_TICKS;

        tryGenerate(world);
    }

    /**
     * Attempts placement in the overworld. If no suitable spot is found or the chunks are not
     * loaded yet, it returns quietly and a later attempt may succeed.
     */
    public static void tryGenerate(class_3218 world) {
        if (world == null) {
            return;
        }

        // Only the world under the key class_1937.field_25179 is accepted, the same key tick and
        // StarterHousePersistentState.get use, so a direct call with any other world does nothing.
        if (!class_1937.field_25179.equals(world.method_27983())) {
            return;
        }

        MinecraftServer server = world.method_8503();
        // Re-checked because tryGenerate is public and may be called without going through tick.
        StarterHousePersistentState state = StarterHousePersistentState.get(server);
        if (state.isGenerated()) {
            return;
        }

        class_3499 template;
        try {
            // A missing template arrives as an empty Optional and becomes null. Exceptions while
            // fetching are logged and the attempt is dropped, leaving later attempts to tick.
            template = server.method_27727().method_15094(TEMPLATE_ID).orElse(null);
        } catch (Exception t) {
            LOGGER.warn("Failed to fetch starter house template {}", TEMPLATE_ID, t);
            return;
        }

        if (template == null) {
            LOGGER.warn("Starter house template not found: {}", TEMPLATE_ID);
            return;
        }

        class_2382 templateSize = template.method_15160();
        // Sizes are clamped to at least 1, so the footprint loops visit at least one column and
        // the max-chunk arithmetic below never drops below the origin.
        int structureSizeX = Math.max(1, templateSize.method_10263());
        int structureSizeY = Math.max(1, templateSize.method_10264());
        int structureSizeZ = Math.max(1, templateSize.method_10260());

        class_2338 spawn = world.method_43126();
        // The search centre is shifted +8 on x and z. Combined with RELATIVE_X=-8 and
        // RELATIVE_Z=-12, a candidate at the centre itself gives an origin of (spawn.x, y-2,
        // spawn.z-4).
        int spawnX = spawn.method_10263() + 8;
        int spawnZ = spawn.method_10260() + 8;

        /* Find a solid-ground position near spawn (relative to the structure origin). */
        class_2338 structureBlockPos = findPreferredStructureBlockPos(
            world,
            spawnX,
            spawnZ,
            SEARCH_RADIUS_BLOCKS,
            structureSizeX,
            structureSizeY,
            structureSizeZ
        );
        if (structureBlockPos == null) {
            // Retry later; maybe spawn chunks weren't loaded yet.
            return;
        }

        // For example, anchor (100, 70, 200) becomes origin (92, 68, 188), so the template's
        // lowest layer sits two blocks below the anchor's surface block.
        class_2338 origin = structureBlockPos.method_10069(RELATIVE_X, RELATIVE_Y, RELATIVE_Z);

        /* Ensure the target chunks are loaded before placing. */
        int minChunkX = origin.method_10263() >> 4;
        int minChunkZ = origin.method_10260() >> 4;
        // >> 4 is a floor division by 16, so negatives work: origin x=-5 with size 12 spans x
        // -5..6, which is chunks -1..0. Only the two corner chunks are tested here; during the
        // search, the footprint scan had required every column's chunk to be loaded.
        int maxChunkX = (origin.method_10263() + (structureSizeX - 1)) >> 4;
        int maxChunkZ = (origin.method_10260() + (structureSizeZ - 1)) >> 4;
        if (!world.method_8393(minChunkX, minChunkZ) || !world.method_8393(maxChunkX, maxChunkZ)) {
            return;
        }

        /* Place the template. */
        class_3492 placement = new class_3492()
            .method_15125(class_2415.field_11302)
            .method_15123(class_2470.field_11467)
            .method_15133(false);

        boolean placed;
        try {
            // A false result and an exception both leave the flag unset, so tick tries again after
            // the next interval.
            placed = template.method_15172(world, origin, origin, placement, world.field_9229, 2);
        } catch (Exception t) {
            LOGGER.warn("Failed to place starter house at {}", origin, t);
            return;
        }

        if (placed) {
            // Setting the flag is what stops tick and tryGenerate from running again in this
            // world.
            state.setGenerated(true);
            LOGGER.info("Placed starter house near spawn at {}", origin);
        } else {
            LOGGER.warn("Starter house placement returned false at {}", origin);
        }
    }

    /**
     * Returns the candidate with the lowest roughness, with ties broken by the lower clearance
     * penalty. Because the comparisons are strict, the first of several equal candidates wins.
     * Returns null when no candidate in any ring passes every check, for example while the
     * surrounding chunks are unloaded.
     */
    private static class_2338 findPreferredStructureBlockPos(
            class_3218 world,
            int centerX,
            int centerZ,
            int radius,
            int structureSizeX,
            int structureSizeY,
            int structureSizeZ
    ) {
        /* Prefer flat candidates with clear above-ground space. */
        class_2338 bestPos = null;
        // Both start at MAX_VALUE so the first valid candidate always replaces them.
        int bestRoughness = Integer.MAX_VALUE;
        int bestClearancePenalty = Integer.MAX_VALUE;

        /* Search ring by ring outwards so we try closer candidates first. */
        for (int r = 0; r <= radius; r++) {
            // Each ring walks the full (2r+1) by (2r+1) square and tryBuildCandidate discards the
            // interior, so ring r yields 8r candidates (1 at r=0). With radius 24 that is 2401
            // real candidates out of 20825 loop iterations.
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    class_2338 structureBlockPos = tryBuildCandidate(world, centerX, centerZ, r, dx, dz);
                    if (structureBlockPos == null) {
                        continue;
                    }

                    int roughness = getFootprintRoughness(world, structureBlockPos, structureSizeX, structureSizeZ);
                    // A negative roughness means the footprint is unusable (unloaded,
                    // fluid-topped, too low or too steep), and the candidate is dropped.
                    if (roughness < 0) {
                        continue;
                    }

                    ClearanceStats clearance = evaluateAbovegroundClearance(
                        world,
                        structureBlockPos,
                        structureSizeX,
                        structureSizeY,
                        structureSizeZ
                    );
                    // null means part of the box lies in an unloaded chunk; hardBlocked means at
                    // least one cell must not be replaced.
                    if (clearance == null || clearance.hardBlocked()) {
                        continue;
                    }

                    // Roughness dominates: a candidate with roughness 1 and penalty 50 beats one
                    // with roughness 2 and penalty 0.
                    if (roughness < bestRoughness || (roughness == bestRoughness && clearance.penalty() < bestClearancePenalty)) {
                        bestRoughness = roughness;
                        bestClearancePenalty = clearance.penalty();
                        bestPos = structureBlockPos;
                    }

                    // A perfectly flat footprint ends the search at once regardless of its
                    // clearance penalty, so the nearest flat spot wins over a farther flat spot
                    // with more open space. bestRoughness can only reach 0 through this candidate,
                    // so returning it equals returning bestPos.
                    if (bestRoughness == 0) {
                        return structureBlockPos;
                    }
                }
            }
        }

        return bestPos;
    }

    /**
     * Turns one square offset into a surface anchor. Returns null if the offset is off the ring,
     * the column's chunk is unloaded, the column is too low, or its top holds fluid.
     */
    private static class_2338 tryBuildCandidate(class_3218 world, int centerX, int centerZ, int radius, int dx, int dz) {
        /* Only check the ring at exactly the given radius. */
        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
            return null;
        }

        int x = centerX + dx;
        int z = centerZ + dz;

        /* Avoid synchronously loading chunks. */
        if (!world.method_8393(x >> 4, z >> 4)) {
            return null;
        }

        // Heightmap top; the surface block is one below it.
        int topY = world.method_8624(class_2902.class_2903.field_13203, x, z);
        // If world.method_31607() returns -64, a topY of -62 is refused and -61 is accepted.
        if (topY <= world.method_31607() + 2) {
            return null;
        }

        int surfaceY = topY - 1;
        class_2338 surfacePos = new class_2338(x, surfaceY, z);

        /* Reject surfaces that hold a fluid. */
        if (!world.method_8320(surfacePos).method_26227().method_15769()) {
            return null;
        }

        // Same coordinates as surfacePos; its Y is the surface block, which the footprint and
        // clearance checks use as the anchor height.
        return new class_2338(x, surfaceY, z);
    }

    private static int getFootprintRoughness(class_3218 world, class_2338 structureBlockPos, int structureSizeX, int structureSizeZ) {
        /* Returns the largest surface height difference from the anchor over the footprint,
         * or -1 if any column is unusable.
         */
        int originX = structureBlockPos.method_10263() + RELATIVE_X;
        int originZ = structureBlockPos.method_10260() + RELATIVE_Z;
        // The anchor is the candidate's own surface Y, so when the candidate column falls inside
        // the footprint it contributes a delta of 0.
        int anchorY = structureBlockPos.method_10264();

        int maxAbsDelta = 0;
        for (int sx = 0; sx < structureSizeX; sx++) {
            for (int sz = 0; sz < structureSizeZ; sz++) {
                int wx = originX + sx;
                int wz = originZ + sz;

                // An unloaded column rejects the whole candidate rather than loading the chunk.
                if (!world.method_8393(wx >> 4, wz >> 4)) {
                    return -1;
                }

                // Heightmap top; the surface block is one below it.
                int localTopY = world.method_8624(class_2902.class_2903.field_13203, wx, wz);
                if (localTopY <= world.method_31607() + 2) {
                    return -1;
                }

                int localSurfaceY = localTopY - 1;
                class_2338 localSurfacePos = new class_2338(wx, localSurfaceY, wz);
                if (!world.method_8320(localSurfacePos).method_26227().method_15769()) {
                    return -1;
                }

                int delta = Math.abs(localSurfaceY - anchorY);
                // With the limit of 4 and an anchor at 64, a column at 68 passes with delta 4,
                // while one at 59 gives delta 5 and rejects the candidate; any returned value
                // therefore lies in 0..4.
                if (delta > MAX_FOOTPRINT_SLOPE) {
                    return -1;
                }

                if (delta > maxAbsDelta) {
                    maxAbsDelta = delta;
                }
            }
        }

        return maxAbsDelta;
    }

    /**
     * Per-cell verdicts: CLEAR costs nothing, SOFT_BLOCKED adds 1 to the penalty, and HARD_BLOCKED
     * rejects the whole candidate.
     */
    private enum ClearanceCellResult {
        CLEAR,
        SOFT_BLOCKED,
        HARD_BLOCKED
    }

    /**
     * penalty counts soft-blocked cells. A hard block is reported with penalty Integer.MAX_VALUE
     * and hardBlocked true, and the caller skips those before comparing penalties.
     */
    private record ClearanceStats(int penalty, boolean hardBlocked) {
    }

    /**
     * Scans the template's box from one block above the anchor surface up to the template's top
     * layer. Returns null as soon as a column's chunk is unloaded.
     */
    private static ClearanceStats evaluateAbovegroundClearance(
            class_3218 world,
            class_2338 structureBlockPos,
            int structureSizeX,
            int structureSizeY,
            int structureSizeZ
    ) {
        int originX = structureBlockPos.method_10263() + RELATIVE_X;
        int originY = structureBlockPos.method_10264() + RELATIVE_Y;
        int originZ = structureBlockPos.method_10260() + RELATIVE_Z;

        // Layers at or below the anchor's surface block are not scored. For example, anchor 64 and
        // height 10 check y 65..71, which is 7 layers.
        int startY = structureBlockPos.method_10264() + 1;
        int endY = originY + structureSizeY - 1;
        // A template 3 or fewer blocks tall ends at or below the surface (height 3 with anchor 64
        // ends at 64), so nothing is checked and the box counts as clear.
        if (endY < startY) {
            return new ClearanceStats(0, false);
        }

        int penalty = 0;
        for (int sx = 0; sx < structureSizeX; sx++) {
            for (int sz = 0; sz < structureSizeZ; sz++) {
                int wx = originX + sx;
                int wz = originZ + sz;
                if (!world.method_8393(wx >> 4, wz >> 4)) {
                    return null;
                }

                for (int wy = startY; wy <= endY; wy++) {
                    class_2338 pos = new class_2338(wx, wy, wz);
                    class_2680 state = world.method_8320(pos);
                    ClearanceCellResult result = evaluateClearanceCell(state, world, pos);
                    if (result == ClearanceCellResult.HARD_BLOCKED) {
                        // Stops at the first hard-blocked cell without scanning the rest.
                        return new ClearanceStats(Integer.MAX_VALUE, true);
                    }
                    if (result == ClearanceCellResult.SOFT_BLOCKED) {
                        // The penalty is a plain count of cells, so five solid blocks stacked in
                        // one column cost 5.
                        penalty++;
                    }
                }
            }
        }

        return new ClearanceStats(penalty, false);
    }

    /**
     * Checks run in order: air first, then the two tags, then fluids, then the collision shape. An
     * air block therefore never reaches the tag or shape tests.
     */
    private static ClearanceCellResult evaluateClearanceCell(class_2680 state, class_3218 world, class_2338 pos) {
        /* Ignore air-like blocks (void, cave air, etc). */
        if (state.method_26215()) {
            return ClearanceCellResult.CLEAR;
        }

        /* Never overwrite blocks in these tags. */
        if (state.method_26164(class_3481.field_15475)
                || state.method_26164(class_3481.field_15503)) {
            return ClearanceCellResult.HARD_BLOCKED;
        }

        /* Fluids block placement. */
        if (!state.method_26227().method_15769()) {
            return ClearanceCellResult.HARD_BLOCKED;
        }

        /* Blocks without collision count as clear; others add a penalty. */
        return state.method_26220(world, pos).method_1110() ? ClearanceCellResult.CLEAR : ClearanceCellResult.SOFT_BLOCKED;
    }
}
