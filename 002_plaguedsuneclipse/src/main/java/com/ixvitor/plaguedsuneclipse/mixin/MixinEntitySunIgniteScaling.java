/*
 * Rescales a fire duration of exactly 8 seconds on the server when the entity is sun-exposed and
 * EclipseStrength reports a forced solar strength above zero. The strength becomes a keep chance
 * through toSunFactor. A random draw either cancels the ignite to 0 seconds or keeps it, scaled by
 * that same chance.
 */
package com.ixvitor.plaguedsuneclipse.mixin;

import com.ixvitor.plaguedsuneclipse.EclipseStrength;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Scale "sun ignite" duration during eclipses.
 *
 * We inject on setOnFireFor(int) and scale arg0 only when the argument is 8.
 */
@Mixin(class_1297.class)
public abstract class MixinEntitySunIgniteScaling {
    @Shadow
    protected class_5819 field_5974;

    @ModifyVariable(method = "setOnFireFor(I)V", at = @At("HEAD"), argsOnly = true)
    private int pse_scaleDaylightIgniteSeconds(int seconds) {
        // Only the value 8 is treated as a sun ignite; every other duration is returned unchanged.
        if (seconds != 8) {
            return seconds;
        }

        class_1297 self = (class_1297) (Object) this;
        class_1937 world = self.method_37908();
        if (world.field_9236) {
            return seconds;
        }
        if (!(world instanceof class_3218 serverWorld)) {
            return seconds;
        }

        // Only apply when the entity is actually exposed to the sky.
        class_2338 pos = self.method_24515();
        if (!EclipseStrength.isSunExposureAt(serverWorld, pos, self)) {
            return seconds;
        }

        double strength = EclipseStrength.getForcedSolarStrength(serverWorld);
        if (strength <= 0.0D) {
            return seconds;
        }

        float keepChance = EclipseStrength.toSunFactor(strength);
        if (keepChance <= 0.0F) {
            // A non-positive factor always cancels the ignite without drawing.
            return 0;
        }

        // Probabilistic, then proportional.
        if (this.field_5974.method_43057() > keepChance) {
            return 0;
        }

        int scaled = Math.round(seconds * keepChance);
        // Floor of 1 so a kept ignite still burns: keepChance 0.05 gives round(0.4) = 0, raised to
        // 1.
        return Math.max(1, scaled);
    }
}
