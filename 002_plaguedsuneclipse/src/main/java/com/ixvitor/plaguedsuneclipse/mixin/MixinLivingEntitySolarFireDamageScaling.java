package com.ixvitor.plaguedsuneclipse.mixin;

import com.ixvitor.plaguedsuneclipse.EclipseStrength;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_8103;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Scale fire damage during eclipses.
 *
 * We target LivingEntity#damage(DamageSource, float) and modify float arg2 ONLY when:
 * - entity is exposed to sky
 * - source is a fire source (fire tag)
 * - a forced solar strength is active
 */
@Mixin(value = class_1309.class, priority = 500)
public abstract class MixinLivingEntitySolarFireDamageScaling {

    /**
     * Slot 2 is the float amount (0 is this, 1 the source). The handler also receives the source
     * argument after the value being modified.
     */
    @ModifyVariable(
            method = "damage(Lnet/minecraft/entity/damage/DamageSource;F)Z",
            at = @At("HEAD"),
            argsOnly = true,
            index = 2
    )
    private float pse_scaleFireDamageByEclipse(float amount, class_1282 source) {
        // Zero or negative amounts are returned as is.
        if (amount <= 0.0F) {
            return amount;
        }

        class_1309 self = (class_1309) (Object) this;
        class_1937 world = self.method_37908();
        if (world.field_9236) {
            return amount;
        }
        if (!(world instanceof class_3218 serverWorld)) {
            return amount;
        }

        // Only apply when exposed to the sky.
        class_2338 pos = self.method_24515();
        if (!EclipseStrength.isSunExposureAt(serverWorld, pos, self)) {
            return amount;
        }

        // Only affect fire sources.
        try {
            // Only sources in tag class_8103.field_42246 are scaled. If the tag check throws, the
            // amount is left unchanged.
            if (!source.method_48789(class_8103.field_42246)) {
                return amount;
            }
        } catch (Throwable ignored) {
            return amount;
        }

        double strength = EclipseStrength.getForcedSolarStrength(serverWorld);
        if (strength <= 0.0D) {
            return amount;
        }

        float factor = EclipseStrength.toSunFactor(strength);
        // Factor 0.25 turns 6.0 damage into 1.5. Unlike ignite scaling, there is no floor, so a
        // factor of 0 yields 0 damage.
        return amount * factor;
    }
}
