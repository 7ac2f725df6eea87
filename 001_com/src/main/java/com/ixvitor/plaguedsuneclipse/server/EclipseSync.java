package com.ixvitor.plaguedsuneclipse.server;

import com.ixvitor.plaguedsuneclipse.net.PseNetworking;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2902;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side sender for eclipse/Astrocraft sync messages.
 */
public final class EclipseSync {
	private EclipseSync() {
	}

	public static boolean sendAstrocraftLock(class_3222 player, byte kind, double minStrength) {
		if (player == null) {
			return false;
		}
		if (!ServerPlayNetworking.canSend(player, PseNetworking.ASTROCRAFT_LOCK_S2C)) {
			return false;
		}
		class_2540 buf = PacketByteBufs.create();
		buf.writeByte(kind);
		buf.writeDouble(minStrength);
		ServerPlayNetworking.send(player, PseNetworking.ASTROCRAFT_LOCK_S2C, buf);
		return true;
	}

	public static boolean sendAstrocraftUnlock(class_3222 player) {
		if (player == null) {
			return false;
		}
		if (!ServerPlayNetworking.canSend(player, PseNetworking.ASTROCRAFT_UNLOCK_S2C)) {
			return false;
		}
		ServerPlayNetworking.send(player, PseNetworking.ASTROCRAFT_UNLOCK_S2C, PacketByteBufs.empty());
		return true;
	}

	public static int broadcastAstrocraftLock(MinecraftServer server, byte kind, double minStrength) {
		// Persist the lock state.
		AstrocraftLockPersistentState.get(server).setLocked(kind, minStrength);

		int recipients = 0;
		for (class_3222 player : PlayerLookup.all(server)) {
			if (sendAstrocraftLock(player, kind, minStrength)) {
				recipients++;
			}
		}
		return recipients;
	}

	public static int broadcastAstrocraftUnlock(MinecraftServer server) {
		// Persist the cleared lock state.
		AstrocraftLockPersistentState.get(server).clear();

		int recipients = 0;
		for (class_3222 player : PlayerLookup.all(server)) {
			if (sendAstrocraftUnlock(player)) {
				recipients++;
			}
		}
		return recipients;
	}

	public static void requestClientStatus(class_3222 player) {
		if (!ServerPlayNetworking.canSend(player, PseNetworking.CLIENT_STATUS_REQUEST_S2C)) {
			return;
		}
		ServerPlayNetworking.send(player, PseNetworking.CLIENT_STATUS_REQUEST_S2C, PacketByteBufs.empty());
	}

	public static int broadcastEclipseRitual(MinecraftServer server, class_243 origin, int durationTicks, int lockDelayTicks, byte kind, double minStrength) {
		if (server == null) {
			return 0;
		}

		// Persist the lock state.
		AstrocraftLockPersistentState.get(server).setLocked(kind, minStrength);

		class_243 pos = origin == null ? class_243.field_1353 : origin;
		boolean dedicated = server.method_3816();

		int recipients = 0;
		for (class_3222 player : PlayerLookup.all(server)) {
			if (!ServerPlayNetworking.canSend(player, PseNetworking.ECLIPSE_RITUAL_S2C)) {
				continue;
			}

			class_243 perPlayerPos = pos;
			if (dedicated) {
				// On dedicated servers, center on each overworld player's surface position.
				if (!class_1937.field_25179.equals(player.method_37908().method_27983())) {
					continue;
				}
				int bx = class_3532.method_15357(player.method_23317());
				int bz = class_3532.method_15357(player.method_23321());
				int topY = player.method_37908().method_8624(class_2902.class_2903.field_13202, bx, bz);
				perPlayerPos = new class_243(bx + 0.5, topY + 0.5, bz + 0.5);
			}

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
}
