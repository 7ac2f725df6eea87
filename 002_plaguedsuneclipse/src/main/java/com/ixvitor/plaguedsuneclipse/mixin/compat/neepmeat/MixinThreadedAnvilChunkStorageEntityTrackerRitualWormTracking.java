/*
 * Runs at the start of the entity tracker's getMaxTrackDistance and, when the tracked entity
 * field_18247 is a ritual skyworm according to NeepMeatCompat, returns the larger of the current
 * return value and 512 blocks. All other entities fall through to the vanilla method unchanged.
 */
package com.ixvitor.plaguedsuneclipse.mixin.compat.neepmeat;

import com.ixvitor.plaguedsuneclipse.compat.NeepMeatCompat;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives ritual skyworms a max tracking distance of at least RITUAL_WORM_TRACKING_RANGE_BLOCKS,
 * so they stay tracked by clients from far away.
 */
@Mixin(targets = "net.minecraft.server.world.ThreadedAnvilChunkStorage$EntityTracker")
public abstract class MixinThreadedAnvilChunkStorageEntityTrackerRitualWormTracking {
  /**
   * Acts as a floor, not a cap, because Math.max keeps any larger value.
   */
  private static final int RITUAL_WORM_TRACKING_RANGE_BLOCKS = 512;

  /**
   * The shadowed name must match the target class's field exactly, or the mixin fails to apply.
   */
  @Shadow
  private class_1297 field_18247;

  @Inject(method = "getMaxTrackDistance()I", at = @At("HEAD"), cancellable = true)
  private void plaguedsuneclipse$extendRitualWormTrackingRange(CallbackInfoReturnable<Integer> cir) {
    if (!NeepMeatCompat.isRitualSkyworm(field_18247)) return;
    // Calling setReturnValue in a cancellable HEAD injection ends the method here, so the vanilla
    // body never runs for ritual skyworms.
    cir.setReturnValue(Math.max(cir.getReturnValueI(), RITUAL_WORM_TRACKING_RANGE_BLOCKS));
  }
}
