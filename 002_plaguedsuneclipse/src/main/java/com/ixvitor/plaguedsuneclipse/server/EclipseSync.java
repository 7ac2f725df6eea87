/*
 * Server-side sender for the Astrocraft lock and eclipse ritual packets, plus a per-player
 * countdown that keeps Solar Apocalypse sunscreen applied while a client is searching. The
 * broadcast methods first write the lock into AstrocraftLockPersistentState, and the ritual also
 * unlocks FrozenApocalypseGate. They then send to every player who can receive the channel and
 * return how many were sent. setSearchingSunscreen fills the shared SEARCH_SUNSCREEN_TICKS map,
 * and tick counts each entry down by one per call, reapplying a short sunscreen effect. Setting a
 * lock clears the map, and tick drops entries while any lock is active.
 */
package com.ixvitor.plaguedsuneclipse.server;

import com.ixvitor.plaguedsuneclipse.net.PseNetworking;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class EclipseSync {
    private EclipseSync() {}

    /**
     * Maps a player UUID to the number of tick calls left in that player's sunscreen window.
     * Entries leave the map at zero, when searching stops, or while a lock is active.
     */
    private static final Map<UUID, Integer> SEARCH_SUNSCREEN_TICKS = new ConcurrentHashMap<>();

    /**
     * Sends the lock to one player without touching persistent state. Returns false for a null
     * player or one who cannot receive the channel. The payload is a kind byte then a minStrength
     * double, the same layout the broadcast uses.
     */
    public static boolean sendAstrocraftLock(class_3222 player, byte kind, double minStrength) {
        if (player == null) return false;
        if (!ServerPlayNetworking.canSend(player, PseNetworking.ASTROCRAFT_LOCK_S2C)) return false;
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(kind);
        buf.writeDouble(minStrength);
        ServerPlayNetworking.send(player, PseNetworking.ASTROCRAFT_LOCK_S2C, buf);
        return true;
    }

    /**
     * The unlock packet has no payload; like sendAstrocraftLock, this leaves the persistent lock
     * unchanged.
     */
    public static boolean sendAstrocraftUnlock(class_3222 player) {
        if (player == null) return false;
        if (!ServerPlayNetworking.canSend(player, PseNetworking.ASTROCRAFT_UNLOCK_S2C)) return false;
        ServerPlayNetworking.send(player, PseNetworking.ASTROCRAFT_UNLOCK_S2C, PacketByteBufs.empty());
        return true;
    }

    public static int broadcastAstrocraftLock(MinecraftServer server, byte kind, double minStrength) {
        // The lock is persisted before sending, so it holds on the server even when no player can
        // receive the packet.
        AstrocraftLockPersistentState.get(server).setLocked(kind, minStrength);
        // Drop any pending search sunscreen pulses.
        SEARCH_SUNSCREEN_TICKS.clear();
        int recipients = 0;
        for (class_3222 player : PlayerLookup.all(server)) {
            if (ServerPlayNetworking.canSend(player, PseNetworking.ASTROCRAFT_LOCK_S2C)) {
                class_2540 buf = PacketByteBufs.create();
                buf.writeByte(kind);
                buf.writeDouble(minStrength);
                ServerPlayNetworking.send(player, PseNetworking.ASTROCRAFT_LOCK_S2C, buf);
                recipients++;
            }
        }
        // Counts only players the packet was actually sent to, not every online player.
        return recipients;
    }

    public static int broadcastAstrocraftUnlock(MinecraftServer server) {
        // Clears the stored lock before notifying; players without the unlock channel are skipped
        // and not counted.
        AstrocraftLockPersistentState.get(server).clear();
        int recipients = 0;
        for (class_3222 player : PlayerLookup.all(server)) {
            if (ServerPlayNetworking.canSend(player, PseNetworking.ASTROCRAFT_UNLOCK_S2C)) {
                ServerPlayNetworking.send(player, PseNetworking.ASTROCRAFT_UNLOCK_S2C, PacketByteBufs.empty());
                recipients++;
            }
        }
        return recipients;
    }

    public static void requestClientStatus(class_3222 player) {
        // Does nothing when the player cannot receive the request channel.
        if (ServerPlayNetworking.canSend(player, PseNetworking.CLIENT_STATUS_REQUEST_S2C)) {
            ServerPlayNetworking.send(player, PseNetworking.CLIENT_STATUS_REQUEST_S2C, PacketByteBufs.empty());
        }
    }

    public static int broadcastEclipseRitual(
        MinecraftServer server,
        class_243 origin,
        int durationTicks,
        int lockDelayTicks,
        byte kind,
        double minStrength
    ) {
        // A null server returns 0 with no side effects. Otherwise the order is: unlock
        // FrozenApocalypseGate, drop pending search sunscreen, store the lock, then send.
        if (server == null) return 0;

        // Ritual implies Frozen Apocalypse is now enabled for this world.
        FrozenApocalypseGate.unlockFromRitual(server);

        SEARCH_SUNSCREEN_TICKS.clear();
        AstrocraftLockPersistentState.get(server).setLocked(kind, minStrength);

        // A null origin falls back to class_243.field_1353.
        class_243 pos = origin == null ? class_243.field_1353 : origin;
        // When dedicated is false, every receiver gets the shared origin and players in any
        // dimension are included.
        boolean dedicated = server.method_3816();

        int recipients = 0;
        for (class_3222 player : PlayerLookup.all(server)) {
            if (!ServerPlayNetworking.canSend(player, PseNetworking.ECLIPSE_RITUAL_S2C)) continue;

            // On dedicated servers each overworld player gets the ritual at their own surface position.
            class_243 perPlayerPos = pos;
            if (dedicated) {
                // Players outside class_1937.field_25179 are skipped and not counted.
                if (!class_1937.field_25179.equals(player.method_37908().method_27983())) continue;
                // Floors the coordinates to a block column, then takes the height from method_8624
                // with class_2903.field_13202. The +0.5 centres the point in the block: for
                // example, x -3.2 floors to -4 and is sent as -3.5.
                int bx = class_3532.method_15357(player.method_23317());
                int bz = class_3532.method_15357(player.method_23321());
                int topY = player.method_37908().method_8624(class_2902.class_2903.field_13202, bx, bz);
                perPlayerPos = new class_243(bx + 0.5, topY + 0.5, bz + 0.5);
            }

            // The reader must match this payload order: duration and lock delay through
            // method_10804, the kind byte, minStrength, then the three position fields.
            class_2540 buf = PacketByteBufs.create();
            buf.method_10804(durationTicks);
            buf.method_10804(lockDelayTicks);
            buf.writeByte(kind);
            buf.writeDouble(minStrength);
            buf.writeDouble(perPlayerPos.field_1352);
            buf.writeDouble(perPlayerPos.field_1351);
            buf.writeDouble(perPlayerPos.field_1350);
            ServerPlayNetworking.send(player, PseNetworking.ECLIPSE_RITUAL_S2C, buf);
            recipients++;
        }
        return recipients;
    }

    /**
     * Apply Solar Apocalypse sunscreen once, without requiring the client to push a "search_state" toggle.
     */
    public static void applySolarApocalypseSunscreenOnce(class_3222 player, int durationTicks) {
        // Does nothing without the solar_apocalypse mod or its registered sunscreen. A duration of
        // zero or less is raised to 1 tick. Any failure in the lookup or the application is
        // swallowed.
        if (player == null) return;
        if (!FabricLoader.getInstance().isModLoaded("solar_apocalypse")) return;
        try {
            class_1291 sunscreen = class_7923.field_41174.method_10223(new class_2960("solar_apocalypse", "sunscreen"));
            if (sunscreen == null) return;
            int duration = Math.max(1, durationTicks);
            player.method_6092(new class_1293(sunscreen, duration, 0, true, false, true));
        } catch (Throwable ignored) {
        }
    }

    /**
     * searching = false removes the player's window at once. true starts or restarts it at 600
     * tick calls, unless a lock is active or solar_apocalypse is not loaded.
     */
    public static void setSearchingSunscreen(class_3222 player, boolean searching) {
        if (player == null) return;
        UUID id = player.method_5667();
        if (!searching) {
            SEARCH_SUNSCREEN_TICKS.remove(id);
            return;
        }

        // No search sunscreen while the Astrocraft lock is active.
        try {
            MinecraftServer server = player.method_5682();
            if (server != null) {
                AstrocraftLockPersistentState lock = AstrocraftLockPersistentState.get(server);
                // A lock of any kind, not only kind 0, blocks search sunscreen and removes an
                // existing window.
                if (lock != null && lock.isLocked()) {
                    SEARCH_SUNSCREEN_TICKS.remove(id);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }

        if (!FabricLoader.getInstance().isModLoaded("solar_apocalypse")) return;

        // Self-expiring sunscreen window of 600 ticks.
        SEARCH_SUNSCREEN_TICKS.put(id, 600);
    }

    public static void tick(MinecraftServer server) {
        if (server == null) return;
        // The empty check returns early without any registry lookup; if solar_apocalypse is not
        // loaded, all pending windows are dropped.
        if (SEARCH_SUNSCREEN_TICKS.isEmpty()) return;
        if (!FabricLoader.getInstance().isModLoaded("solar_apocalypse")) {
            SEARCH_SUNSCREEN_TICKS.clear();
            return;
        }

        // Refresh sunscreen while the search state is active.
        class_1291 sunscreen;
        try {
            // The effect is looked up once per call. If the lookup fails or finds nothing, every
            // counter stays untouched for this call.
            sunscreen = class_7923.field_41174.method_10223(new class_2960("solar_apocalypse", "sunscreen"));
        } catch (Throwable t) {
            return;
        }
        if (sunscreen == null) return;

        Iterator<Map.Entry<UUID, Integer>> it = SEARCH_SUNSCREEN_TICKS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            UUID id = e.getKey();
            // A null count is treated as expired.
            int remaining = e.getValue() == null ? 0 : e.getValue();
            if (remaining <= 0) {
                it.remove();
                continue;
            }
            class_3222 player = server.method_3760().method_14602(id);
            // A player who is not found gets no refresh, but their counter still runs down, so the
            // window ends on schedule.
            if (player != null) {
                // Stop pulsing once the lock is active.
                try {
                    AstrocraftLockPersistentState lock = AstrocraftLockPersistentState.get(server);
                    // An active lock ends the window at once, without a final refresh.
                    if (lock != null && lock.isLocked()) {
                        it.remove();
                        continue;
                    }
                } catch (Throwable ignored) {
                }
                // Each refresh applies a 60-tick effect. A fresh entry of 600 is refreshed on 600
                // calls and is removed on the call where it drops from 1 to 0.
                player.method_6092(new class_1293(sunscreen, 60, 0, true, false, true));
            }

            remaining--;
            if (remaining <= 0) {
                it.remove();
            } else {
                e.setValue(remaining);
            }
        }
    }
}
