/*
 * Keeps one lock request, made of a flag, a kind byte and a minimum strength, in the overworld's
 * saved data under a fixed key. get fetches the stored instance through the overworld's manager,
 * which builds it with fromNbt or with the no-argument constructor. setLocked and clear change the
 * fields and then call method_80, and method_75 writes the same three keys that fromNbt reads.
 */
package com.ixvitor.plaguedsuneclipse.server;

import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_26;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side persisted Astrocraft lock request.
 *
 * Stored in the overworld's persistent state so it survives save reloads.
 */
public final class AstrocraftLockPersistentState extends class_18 {
	private static final String KEY = "plaguedsuneclipse_astrocraft_lock";

	private boolean locked = false;
	private byte kind = 0; // 0=solar, 1=lunar
	private double minStrength = 0.30;

	public AstrocraftLockPersistentState() {
	}

	/**
	 * With no server or no overworld, the result is a fresh default instance that the manager
	 * never holds, so changes made to it are not stored.
	 */
	public static AstrocraftLockPersistentState get(MinecraftServer server) {
		if (server == null) {
			return new AstrocraftLockPersistentState();
		}
		class_3218 overworld = server.method_3847(class_1937.field_25179);
		if (overworld == null) {
			return new AstrocraftLockPersistentState();
		}
		class_26 manager = overworld.method_17983();
		return manager.method_17924(
			AstrocraftLockPersistentState::fromNbt,
			AstrocraftLockPersistentState::new,
			KEY
		);
	}

	public boolean isLocked() {
		return locked;
	}

	public byte getKind() {
		return kind;
	}

	public double getMinStrength() {
		return minStrength;
	}

	public void setLocked(byte kind, double minStrength) {
		this.locked = true;
		this.kind = kind;
		this.minStrength = minStrength;
		method_80();
	}

	/**
	 * Only the flag is reset; kind and minStrength keep their last values until the next
	 * setLocked.
	 */
	public void clear() {
		this.locked = false;
		method_80();
	}

	public static AstrocraftLockPersistentState fromNbt(class_2487 nbt) {
		AstrocraftLockPersistentState state = new AstrocraftLockPersistentState();
		if (nbt == null) {
			return state;
		}
		state.locked = nbt.method_10577("locked");
		state.kind = nbt.method_10571("kind");
		state.minStrength = nbt.method_10574("minStrength");
		return state;
	}

	@Override
	public class_2487 method_75(class_2487 nbt) {
		nbt.method_10556("locked", locked);
		nbt.method_10567("kind", kind);
		nbt.method_10549("minStrength", minStrength);
		return nbt;
	}
}
