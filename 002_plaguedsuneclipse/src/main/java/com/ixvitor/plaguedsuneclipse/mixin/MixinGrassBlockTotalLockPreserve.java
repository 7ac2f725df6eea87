/*
 * Injects at the head of the target block's randomTick and cancels it while the server's
 * persistent lock state is locked with kind 0, when either its minimum strength is a finite
 * negative number or the world's effective totality is at least 1.0. Every other case lets the
 * tick run unchanged.
 */
package com.ixvitor.plaguedsuneclipse.mixin;

import com.ixvitor.plaguedsuneclipse.EclipseStrength;
import com.ixvitor.plaguedsuneclipse.server.AstrocraftLockPersistentState;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2500;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Grass -> dirt should never occur under total eclipse locks.
 */
@Mixin(class_2500.class)
public abstract class MixinGrassBlockTotalLockPreserve {
	@Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
	private void pse_preserveGrassDuringTotalLock(class_2680 state, class_3218 world, class_2338 pos, class_5819 random, CallbackInfo ci) {
		if (world == null || world.method_8503() == null) {
			return;
		}
		// Only states of this one block are guarded; all others tick normally.
		if (!state.method_27852(class_2246.field_10219)) {
			return;
		}

		// Any exception from the lock state or totality lookup is swallowed, and the tick then
		// proceeds.
		try {
			AstrocraftLockPersistentState st = AstrocraftLockPersistentState.get(world.method_8503());
			if (st == null || !st.isLocked()) return;
			if (st.getKind() != 0) return;
			// Infinite or NaN values fail the finite test and fall through to the totality check,
			// so -Infinity does not cancel by itself.
			double min = st.getMinStrength();
			// A negative min strength cancels unconditionally.
			if (Double.isFinite(min) && min < 0.0) {
				ci.cancel();
				return;
			}
			// Only total eclipse (totality >= 1.0) blocks grass decay.
			if (EclipseStrength.getSolarApocalypseEffectiveTotality(world) >= 1.0) {
				ci.cancel();
			}
		} catch (Throwable ignored) {
		}
	}
}
