/*
 * Sets up the mod on startup by loading config, registering content and the eclipse command, and
 * installing two client-to-server receivers along with server lifecycle and tick handlers.
 * Incoming packets are read on arrival, and their effects are handed to the server thread through
 * server.execute. When a player joins, the persisted Astrocraft lock is copied into a pending
 * list, and an end-of-tick handler drains that list to send each player a lock or unlock message.
 * Start-of-tick handlers enforce the locked baseline before the end-of-tick handlers update
 * eclipse state, sync clients and apply sunscreen.
 */
package com.ixvitor.plaguedsuneclipse;

import com.ixvitor.plaguedsuneclipse.block.PseBlocks;
import com.ixvitor.plaguedsuneclipse.compat.NeepMeatCompat;
import com.ixvitor.plaguedsuneclipse.compat.existence.ExistenceCompatConfig;
import com.ixvitor.plaguedsuneclipse.config.PseCommonConfig;
import com.ixvitor.plaguedsuneclipse.item.PseItems;
import com.ixvitor.plaguedsuneclipse.net.PseNetworking;
import com.ixvitor.plaguedsuneclipse.server.AstrocraftLockPersistentState;
import com.ixvitor.plaguedsuneclipse.server.EclipseSync;
import com.ixvitor.plaguedsuneclipse.server.FrozenApocalypseGate;
import com.ixvitor.plaguedsuneclipse.server.ServerEclipseState;
import com.ixvitor.plaguedsuneclipse.server.StarterHouseGenerator;
import com.ixvitor.plaguedsuneclipse.server.command.EclipseServerCommand;
import com.ixvitor.plaguedsuneclipse.sound.PseSoundEvents;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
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

  /**
   * The lock fields are copied when the player joins, so the message sent later reflects the lock
   * state at join time rather than at send time.
   */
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
  /**
   * The join handler adds entries and the end-of-tick handler removes them, either once their
   * message is sent or once the player or its field_13987 is null.
   */
  private static final List<PendingJoinSync> PENDING_JOIN_SYNC = new ArrayList<>();

  @Override
  public void onInitialize() {


    // GeckoLib setup
    GeckoLib.initialize();

    // Common config
    PseCommonConfig.load();

    // Compat toggles
    ExistenceCompatConfig.load();

    PseSoundEvents.init();
    PseBlocks.init();
    PseItems.init();

    CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
      EclipseServerCommand.register(dispatcher);
    });

    ServerPlayNetworking.registerGlobalReceiver(PseNetworking.ASTROCRAFT_ECLIPSE_STRENGTH_C2S,
        (server, player, handler, buf, responseSender) -> {
          // The payload is read in order, solar then lunar, before scheduling; only the resulting
          // values are captured for the server-thread update.
          double solar = buf.readDouble();
          double lunar = buf.readDouble();
          server.execute(() -> ServerEclipseState.updateFromPlayer(player.method_5667(), solar, lunar));
        });

    // Client -> Server: user is actively searching for sunscreen
    ServerPlayNetworking.registerGlobalReceiver(PseNetworking.ASTROCRAFT_ECLIPSE_SEARCH_STATE_C2S,
        (server, player, handler, buf, responseSender) -> {
          boolean searching = buf.readBoolean();
          // Any failure while setting the search state is swallowed, so one bad packet cannot
          // abort the scheduled server task.
          server.execute(() -> {
            try {
              EclipseSync.setSearchingSunscreen(player, searching);
            } catch (Throwable ignored) {
            }
          });
        });

    ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
      // tryGenerate is attempted on every join, on server start and on each world load, as well as
      // from the start-of-tick handler.
      StarterHouseGenerator.tryGenerate(server.method_30002());

      // Queue the lock state to be sent to the joining player one tick later.
      AstrocraftLockPersistentState st = AstrocraftLockPersistentState.get(server);
      // A ticksLeft of 1 drops to 0 on the first end-of-tick pass, so the player gets the message
      // at the end of the next server tick.
      PENDING_JOIN_SYNC.add(new PendingJoinSync(handler.field_14140, 1, st.isLocked(), st.getKind(), st.getMinStrength()));
    });

    // Enforce the locked baseline when the server starts and when worlds load.
    ServerLifecycleEvents.SERVER_STARTING.register(FrozenApocalypseGate::enforceLockedBaseline);
    ServerLifecycleEvents.SERVER_STARTED.register(server -> {
      FrozenApocalypseGate.enforceLockedBaseline(server);
      StarterHouseGenerator.tryGenerate(server.method_30002());
    });
    ServerWorldEvents.LOAD.register((server, world) -> {
      FrozenApocalypseGate.enforceLockedBaseline(server);
      StarterHouseGenerator.tryGenerate(world);
    });

    // Also enforce at the start of every server tick.
    ServerTickEvents.START_SERVER_TICK.register(FrozenApocalypseGate::enforceLockedBaseline);
    ServerTickEvents.START_SERVER_TICK.register(StarterHouseGenerator::tick);

    // Server eclipse state update
    ServerTickEvents.END_SERVER_TICK.register(server -> ServerEclipseState.tick());
    ServerTickEvents.END_SERVER_TICK.register(FrozenApocalypseGate::tick);

    // Sync eclipse state to clients
    ServerTickEvents.END_SERVER_TICK.register(EclipseSync::tick);

    ServerTickEvents.END_SERVER_TICK.register(server -> {
      if (PENDING_JOIN_SYNC.isEmpty()) return;
      // The loop runs backward so that remove(i) only shifts entries that have already been
      // visited.
      for (int i = PENDING_JOIN_SYNC.size() - 1; i >= 0; i--) {
        PendingJoinSync p = PENDING_JOIN_SYNC.get(i);
        // Entries whose player or connection field is gone are discarded without sending anything.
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


    // Neep Meat compat

    ServerTickEvents.END_SERVER_TICK.register(NeepMeatCompat::tick);

    // Sunscreen compat (Solar Apocalypse):
    // If the player is holding an Eclipse Effigy in either hand, apply Sunscreen each tick.
    ServerTickEvents.END_SERVER_TICK.register(server -> {
      // Nothing happens unless solar_apocalypse is loaded; the sunscreen effect is then looked up
      // by id from the registry on every tick.
      if (!FabricLoader.getInstance().isModLoaded("solar_apocalypse")) return;

      class_1291 sunscreen;
      try {
        sunscreen = class_7923.field_41174.method_10223(new class_2960("solar_apocalypse", "sunscreen"));
      } catch (Exception ignored) {
        return;
      }
      if (sunscreen == null) return;

      for (class_3222 player : server.method_3760().method_14571()) {
        boolean holding = false;
        try {
          class_1799 main = player.method_6047();
          class_1799 off = player.method_6079();
          // Either hand holding ECLIPSE_EFFIGY is enough, and a null or failing stack check counts
          // as not holding it.
          holding = (main != null && main.method_31574(PseItems.ECLIPSE_EFFIGY))
              || (off != null && off.method_31574(PseItems.ECLIPSE_EFFIGY));
        } catch (Exception ignored) {
        }
        if (!holding) continue;

        // 5 seconds
        try {
          // The effect lasts 100 ticks at amplifier 0, and it is marked ambient, with particles
          // hidden and the icon shown. Because it is reapplied every tick while the effigy is
          // held, it never lapses, and it wears off within 100 ticks after the player lets go.
          player.method_6092(new class_1293(sunscreen, 100, 0, true, false, true));
        } catch (Exception ignored) {
        }
      }
    });

}
}
