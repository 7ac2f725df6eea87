package com.ixvitor.plaguedsuneclipse;

import com.ixvitor.plaguedsuneclipse.block.PseBlocks;
import com.ixvitor.plaguedsuneclipse.compat.NeepMeatCompat;
import com.ixvitor.plaguedsuneclipse.config.PseCommonConfig;
import com.ixvitor.plaguedsuneclipse.item.PseItems;
import com.ixvitor.plaguedsuneclipse.net.PseNetworking;
import com.ixvitor.plaguedsuneclipse.server.AstrocraftLockPersistentState;
import com.ixvitor.plaguedsuneclipse.server.EclipseSync;
import com.ixvitor.plaguedsuneclipse.server.ServerEclipseState;
import com.ixvitor.plaguedsuneclipse.server.command.EclipseServerCommand;
import com.ixvitor.plaguedsuneclipse.sound.PseSoundEvents;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import software.bernie.geckolib.GeckoLib;

public class PlaguedSunEclipse implements ModInitializer {

    private static final class PendingJoinSync {
        final class_3222 player;
        int ticksLeft;
        final boolean locked;
        final byte kind;
        final double minStrength;

        private PendingJoinSync(class_3222 player, int ticksLeft, boolean locked, byte kind, double minStrength) {
            this.player = player;
            this.ticksLeft = ticksLeft;
            this.locked = locked;
            this.kind = kind;
            this.minStrength = minStrength;
        }
    }

    private static final List<PendingJoinSync> PENDING_JOIN_SYNC = new ArrayList<>();

    @Override
    public void onInitialize() {
        GeckoLib.initialize();
        PseCommonConfig.load();

        PseSoundEvents.init();

        PseBlocks.init();
        PseItems.init();

        // Commands
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> EclipseServerCommand.register(dispatcher));

        // Astrocraft eclipse strength packet (client -> server)
        ServerPlayNetworking.registerGlobalReceiver(PseNetworking.ASTROCRAFT_ECLIPSE_STRENGTH_C2S, (server, player, handler, buf, responseSender) -> {
            final double solar = buf.readDouble();
            final double lunar = buf.readDouble();
            server.execute(() -> ServerEclipseState.updateFromPlayer(player.method_5667(), solar, lunar));
        });

        // Sync the persisted Astrocraft lock flag on join.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            AstrocraftLockPersistentState state = AstrocraftLockPersistentState.get(server);
            // Sent after one tick by the deferred join sync below.
            PENDING_JOIN_SYNC.add(new PendingJoinSync(handler.field_14140, 1, state.isLocked(), state.getKind(), state.getMinStrength()));
        });

        // Eclipse state tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> ServerEclipseState.tick());

        // Process deferred join sync.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (PENDING_JOIN_SYNC.isEmpty()) {
                return;
            }

            for (int i = PENDING_JOIN_SYNC.size() - 1; i >= 0; i--) {
                PendingJoinSync p = PENDING_JOIN_SYNC.get(i);
                if (p == null || p.player == null || p.player.field_13987 == null) {
                    PENDING_JOIN_SYNC.remove(i);
                    continue;
                }
                p.ticksLeft--;
                if (p.ticksLeft <= 0) {
                    if (p.locked) {
                        EclipseSync.sendAstrocraftLock(p.player, p.kind, p.minStrength);
                    } else {
                        EclipseSync.sendAstrocraftUnlock(p.player);
                    }
                    PENDING_JOIN_SYNC.remove(i);
                }
            }
        });

        // NeepMeat compatibility tick.
        ServerTickEvents.END_SERVER_TICK.register(NeepMeatCompat::tick);

        // Apply Solar Apocalypse sunscreen while holding the Eclipse Effigy
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            try {
                if (!FabricLoader.getInstance().isModLoaded("solar_apocalypse")) return;
                class_1291 sunscreen = (class_1291)
                        class_7923.field_41174.method_10223(new class_2960("solar_apocalypse", "sunscreen"));
                if (sunscreen == null) return;
                for (class_3222 p : server.method_3760().method_14571()) {
                    try {
                        boolean holding = false;
                        class_1799 main = p.method_6047();
                        class_1799 off = p.method_6079();
                        if (main != null && main.method_31574(PseItems.ECLIPSE_EFFIGY)) holding = true;
                        if (off != null && off.method_31574(PseItems.ECLIPSE_EFFIGY)) holding = true;
                        if (!holding) continue;
                        // 40 ticks, ambient, no particles, icon shown
                        class_1293 inst =
                                new class_1293(sunscreen, 40, 0, true, false, true);
                        p.method_6092(inst);
                    } catch (Throwable ignored) {
                        // ignore per-player errors
                    }
                }
            } catch (Throwable ignored) {
                // ignore
            }
        });
    }
}
