/*
 * Makes an entity's lava check report false some of the time during an eclipse, but only when the
 * check said true and no actual lava height is measured at the entity. It acts on the server in
 * the overworld at sun-exposed positions. The chance of overriding equals the effective totality
 * from EclipseStrength. A failure or a zero totality leaves true.
 */
package com.ixvitor.plaguedsuneclipse.mixin;

import com.ixvitor.plaguedsuneclipse.EclipseStrength;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3486;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class MixinEntityIsInLavaEclipseMitigation {
    /**
     * The target entity's own random generator, so each draw here advances that entity's random
     * sequence.
     */
    @Shadow
    protected class_5819 field_5974;

    @Inject(method = "isInLava()Z", at = @At("RETURN"), cancellable = true)
    private void pse_mitigateSunForcedInLavaDuringEclipse(CallbackInfoReturnable<Boolean> cir) {
        // Only a true result is ever changed; false or null passes through untouched.
        if (!Boolean.TRUE.equals(cir.getReturnValue())) return;

        class_1297 self = (class_1297) (Object) this;
        class_1937 world = self.method_37908();
        if (world.field_9236) return;
        // The server-world type is needed for the EclipseStrength calls below.
        if (!(world instanceof class_3218 serverWorld)) return;

        // Only apply in the overworld.
        if (!class_1937.field_25179.equals(serverWorld.method_27983())) return;

        // Real lava contact is never mitigated.
        try {
            if (self.method_5861(class_3486.field_15518) > 0.0D) return;
        } catch (Throwable ignored) {
            // Any error while measuring lava height keeps the original true, so a failure never
            // mitigates.
            return;
        }

        class_2338 pos = self.method_24515();
        if (!EclipseStrength.isSunExposureAt(serverWorld, pos, self)) return;

        double totality = EclipseStrength.getSolarApocalypseEffectiveTotality(serverWorld);
        if (totality <= 0.0D) return;

        // Treat "sun-forced" lava as unreliable during the eclipse and
        // mitigate it with probability == totality.
        if (this.field_5974.method_43057() < (float) totality) {
            cir.setReturnValue(false);
        }
    }
}
