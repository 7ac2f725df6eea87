/*
 * Sets up the client side of the mod at startup: it loads client config, gives the trophy block a
 * non-default render layer, registers client commands through EclipseTestCommand, adds tick and
 * HUD/world render handlers, and installs receivers for four server packets. A lock packet either
 * starts the Astrocraft eclipse lock task at once or parks its kind and strength in static fields
 * that tryApplyPendingLock uses on a later tick, once a player exists. An unlock packet clears
 * that pending state and tears down lock, search and ritual tweaks. A ritual packet notifies the
 * background seeder and starts the client ritual at the sent position. A tick watcher compares the
 * current world's identity hash and tells the seeder whenever it changes.
 */
package com.ixvitor.plaguedsuneclipse.client;

import com.ixvitor.plaguedsuneclipse.block.PseBlocks;
import com.ixvitor.plaguedsuneclipse.client.command.EclipseTestCommand;
import com.ixvitor.plaguedsuneclipse.client.compat.EntityCullingCompat;
import com.ixvitor.plaguedsuneclipse.client.config.PseClientConfig;
import com.ixvitor.plaguedsuneclipse.client.ritual.EclipseRitualClient;
import com.ixvitor.plaguedsuneclipse.client.sound.EclipseEffigyLoopSoundController;
import com.ixvitor.plaguedsuneclipse.net.PseNetworking;
import com.ixvitor.plaguedsuneclipse.util.PseDebugText;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class PlaguedSunEclipseClient implements ClientModInitializer {
	/**
	 * Identity hash of the last world the tick watcher saw; 0 stands for no world, so joining a
	 * world and leaving one both count as a change.
	 */
	private static int lastWorldIdentityHash;

    /**
     * Deferred lock written by the lock receiver when no player exists yet and read by
     * tryApplyPendingLock; kind 1 means lunar and any other value solar, the same mapping used for
     * immediate locks.
     */
    private static boolean hasPendingLock;
    private static byte pendingLockKind;
    private static double pendingLockMinStrength;

	@Override
	public void onInitializeClient() {
        PseClientConfig.loadAndApply();
        // When Astrocraft is loaded, ensure the default diameter scale is present.
        try {
            if (AstrocraftEclipseFinder.isAvailable()) {
                AstrocraftConfigCompat.ensureDefaultDiameterScale(14);
            }
        } catch (Exception ignored) {
        }
        BlockRenderLayerMap.INSTANCE.putBlock(PseBlocks.ECLIPSE_TROPHY, class_1921.method_23581());

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> EclipseTestCommand.register(dispatcher));

        // Client tick handlers
        ClientTickEvents.START_WORLD_TICK.register(world -> EntityCullingCompat.tick(class_310.method_1551()));
        ClientTickEvents.END_CLIENT_TICK.register(AstrocraftEclipseLockTask::tick);
        ClientTickEvents.END_CLIENT_TICK.register(AstrocraftDiameterScaleSync::tick);
        ClientTickEvents.END_CLIENT_TICK.register(AstrocraftEclipseStrengthSync::tick);
        ClientTickEvents.END_CLIENT_TICK.register(AstrocraftEclipseBackgroundSeeder::tick);
        ClientTickEvents.END_CLIENT_TICK.register(EclipseRitualClient::tick);
        ClientTickEvents.END_CLIENT_TICK.register(EclipseEffigyLoopSoundController::tick);
        ClientTickEvents.END_CLIENT_TICK.register(PlaguedSunEclipseClient::tryApplyPendingLock);

        // Detect a world change by observing the current client world instance each tick
        // and notify the background seeder about the new world.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Starts at 0, so a missing client or world, or a failure while reading it, is treated
            // as the no-world state.
            int currentIdentity = 0;
            try {
                if (client != null && client.field_1687 != null) {
                    currentIdentity = System.identityHashCode(client.field_1687);
                }
            } catch (Exception ignored) {
                // Best-effort.
            }
            // Example: returning to the menu drops the identity to 0, which differs from the
            // stored hash, so the seeder hears about leaving a world as well as about each new
            // world instance.
            if (currentIdentity != lastWorldIdentityHash) {
                lastWorldIdentityHash = currentIdentity;
                AstrocraftEclipseBackgroundSeeder.onWorldChanged(client);
            }
        });

        // Render handlers
        HudRenderCallback.EVENT.register(EclipseRitualClient::renderHud);
        HudRenderCallback.EVENT.register(AstrocraftEclipseBackgroundSeeder::renderHud);
        HudRenderCallback.EVENT.register(AstrocraftEclipseLockTask::renderHud);
        WorldRenderEvents.LAST.register(EclipseRitualClient::renderWorld);

        ClientPlayNetworking.registerGlobalReceiver(
            PseNetworking.ASTROCRAFT_LOCK_S2C,
            (client, handler, buf, responseSender) -> {
                // Both fields are read here, on the networking thread, before the work is handed
                // to client.execute, so the queued task captures only plain values.
                byte kindByte = buf.readByte();
                double minStrength = buf.readDouble();
                client.execute(() -> {
                    // Availability is checked before the player, so without Astrocraft nothing is
                    // deferred; the chat notice is shown only if a player exists to receive it.
                    if (!AstrocraftEclipseFinder.isAvailable()) {
                        if (client.field_1724 != null) {
                            client.field_1724.method_7353(class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded; cannot lock eclipse."), false);
                        }
                        return;
                    }

                    // The lock packet can arrive before the client-side player exists.
                    // Defer and apply once the player is present.
                    if (client.field_1724 == null) {
                        pendingLockKind = kindByte;
                        pendingLockMinStrength = minStrength;
                        hasPendingLock = true;
                        return;
                    }

                    // A kind byte of 1 selects LUNAR; 0 or any other value falls back to SOLAR.
                    AstrocraftEclipseFinder.Kind kind = (kindByte == 1)
                        ? AstrocraftEclipseFinder.Kind.LUNAR
                        : AstrocraftEclipseFinder.Kind.SOLAR;

                    AstrocraftEclipseLockTask.start(client, kind, minStrength);
                });
            }
        );

        ClientPlayNetworking.registerGlobalReceiver(
            PseNetworking.ASTROCRAFT_UNLOCK_S2C,
            (client, handler, buf, responseSender) -> client.execute(() -> handleUnlock(client))
        );

        ClientPlayNetworking.registerGlobalReceiver(
            PseNetworking.CLIENT_STATUS_REQUEST_S2C,
            (client, handler, buf, responseSender) -> client.execute(() -> {
                // Status requests are dropped when there is no player to print to.
                if (client.field_1724 == null) {
                    return;
                }

                EclipseTestCommand.printStatusToChat(client.field_1724);
            })
        );

        ClientPlayNetworking.registerGlobalReceiver(
            PseNetworking.ECLIPSE_RITUAL_S2C,
            (client, handler, buf, responseSender) -> {
                // Read order must match what the server writes: two ints, one byte, then four
                // doubles for strength and the x, y, z position.
                int durationTicks = buf.method_10816();
                int lockDelayTicks = buf.method_10816();
                byte kindByte = buf.readByte();
                double minStrength = buf.readDouble();
                double x = buf.readDouble();
                double y = buf.readDouble();
                double z = buf.readDouble();
                client.execute(() -> {
                    // The server just triggered the ritual: notify the background seeder.
                    AstrocraftEclipseBackgroundSeeder.onRitualTriggered(client);
                    EclipseRitualClient.start(client, new class_243(x, y, z), durationTicks, lockDelayTicks, kindByte, minStrength);
                });
            }
        );
	}

    /**
     * Runs every client tick and does nothing until a deferred lock exists and a player is
     * present; it then starts the lock with the stored values and clears the flag, so each
     * deferred lock starts at most once.
     */
    private static void tryApplyPendingLock(class_310 client) {
        if (!hasPendingLock) {
            return;
        }

        if (client == null || client.field_1724 == null) {
            return;
        }

        // If Astrocraft is unavailable by now, the deferred lock is dropped instead of kept for a
        // retry.
        if (!AstrocraftEclipseFinder.isAvailable()) {
            hasPendingLock = false;
            return;
        }

        AstrocraftEclipseFinder.Kind kind = (pendingLockKind == 1)
            ? AstrocraftEclipseFinder.Kind.LUNAR
            : AstrocraftEclipseFinder.Kind.SOLAR;

        AstrocraftEclipseLockTask.start(client, kind, pendingLockMinStrength);
        hasPendingLock = false;
    }

    /**
     * Runs on the client thread. It clears any deferred lock first, so a lock that arrived before
     * the player existed cannot start after the server has released it.
     */
    private static void handleUnlock(class_310 client) {
        hasPendingLock = false;
        AstrocraftTimeOverrideState.disable();
        AstrocraftEclipseLockTask.cancel(client, "server unlock");
        EclipseTestCommand.cancelCompareSearch(client, "server unlock");
        // Each wrapped step has its own try block, so an exception in one still lets the following
        // steps run.
        try {
            AstrocraftEclipseStrengthSync.setSearching(client, false);
        } catch (Exception ignored) {
            // Client-only best-effort.
        }
        try {
            AstrocraftDiameterScaleSync.clearRitualDiameterScaleOverride();
        } catch (Exception ignored) {
            // Client-only best-effort.
        }
        EclipseRitualClient.revertPermanentRitualTweaksIfPossible(client, "unlock");

        // Reapply config-derived client runtime tunables after a ritual ends.
        try {
            PseClientConfig.applyToRuntime();
        } catch (Exception ignored) {
            // Client-only best-effort.
        }

        // Runs one diameter sync tick right away and forces a finder rebuild, so the restored
        // settings are pushed immediately instead of on the next sync tick.
        try {
            AstrocraftDiameterScaleSync.tick(client);
            AstrocraftEclipseFinder.forceHardRebuild();
        } catch (Exception ignored) {
            // Client-only best-effort.
        }
        // The confirmation shows only with debug text enabled and a player present.
        if (client.field_1724 != null && PseDebugText.enabled()) {
            client.field_1724.method_7353(class_2561.method_43470("[Plagued Sun Eclipse] Released Astrocraft time lock."), false);
        }
    }

}
