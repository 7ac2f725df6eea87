package com.ixvitor.plaguedsuneclipse.mixin;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Recursion guard for getHurtSound.
 *
 * A ThreadLocal reentrancy guard: a nested call on the same thread returns the generic hurt sound
 * instead of recursing further.
 *
 * Only active when NeepMeat is loaded.
 */
@Mixin(value = class_1309.class, priority = 1)
public abstract class MixinLivingEntityHurtSoundRecursionGuard {

    /**
     * Static and per thread, so the flag is shared by every entity on that thread. A nested call
     * on the same thread sees TRUE.
     */
    @Unique
    private static final ThreadLocal<Boolean> plaguedsuneclipse$inGetHurtSound =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    @Inject(method = "getHurtSound", at = @At("HEAD"), cancellable = true)
    private void plaguedsuneclipse$guardGetHurtSound(class_1282 source, CallbackInfoReturnable<class_3414> cir) {
        // Only apply when NeepMeat is present.
        if (!net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("neepmeat")) return;

        if (Boolean.TRUE.equals(plaguedsuneclipse$inGetHurtSound.get())) {
            // A nested call gets this fixed sound and skips the body, so the RETURN hook below
            // does not run for it. The flag stays set until the outer call returns.
            cir.setReturnValue(class_3417.field_14940);
            return;
        }

        // Set only by the outermost call.
        plaguedsuneclipse$inGetHurtSound.set(Boolean.TRUE);
    }

    @Inject(method = "getHurtSound", at = @At("RETURN"))
    private void plaguedsuneclipse$clearGetHurtSoundGuard(class_1282 source, CallbackInfoReturnable<class_3414> cir) {
        // Must match the HEAD gate, so the flag is cleared in the same mode it was set.
        if (!net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("neepmeat")) return;

        plaguedsuneclipse$inGetHurtSound.set(Boolean.FALSE);
    }
}
