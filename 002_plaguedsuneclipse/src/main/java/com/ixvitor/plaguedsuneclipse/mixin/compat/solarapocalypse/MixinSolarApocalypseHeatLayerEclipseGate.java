/*
 * Adjusts Solar Apocalypse's two shouldHeatLayerDamage overloads, one taking an entity and one a
 * block position, after they return. When the original answer is true on a server world and the
 * effective totality is positive, the true result is kept only under keepChance from
 * EclipseStrength.toSunFactor; otherwise it becomes false. Both handlers share identical logic and
 * list named and intermediary descriptors, and require = 0 lets loading continue if none match.
 */
package com.ixvitor.plaguedsuneclipse.mixin.compat.solarapocalypse;

import com.ixvitor.plaguedsuneclipse.EclipseStrength;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scales Solar Apocalypse's "heat layer" damage rules by our live eclipse strength.
 *
 * We target Solar Apocalypse by class-name string to avoid hard-binding at compile-time;
 * both named and intermediary descriptors are listed.
 */
@Mixin(targets = "com.smushytaco.solar_apocalypse.SolarApocalypse", remap = false)
public abstract class MixinSolarApocalypseHeatLayerEclipseGate {
  /**
   * remap = false makes the literal descriptors apply exactly as written.
   */
  @Inject(
      method = {
          "shouldHeatLayerDamage(Lnet/minecraft/entity/Entity;Lnet/minecraft/world/World;)Z",
          "shouldHeatLayerDamage(Lnet/minecraft/class_1297;Lnet/minecraft/class_1937;)Z"
      },
      at = @At("RETURN"),
      cancellable = true,
      remap = false,
      require = 0)
  private void pse_gateHeatLayerDamageEntity(class_1297 entity, class_1937 world, CallbackInfoReturnable<Boolean> cir) {
    // Only a true answer is changed, and false or null passes through, so this gate can remove
    // damage but never add it.
    if (!Boolean.TRUE.equals(cir.getReturnValue())) return;
    // Worlds that are not server worlds keep the original result.
    if (!(world instanceof class_3218 serverWorld)) return;

    // Higher totality lowers the chance that heat-layer damage still applies.
    double totality = EclipseStrength.getSolarApocalypseEffectiveTotality(serverWorld);
    // Zero or negative totality leaves the original true in place.
    if (totality <= 0.0) return;

    float keepChance = EclipseStrength.toSunFactor(totality);
    // A non-positive keepChance suppresses damage outright, without consulting field_9229.
    if (keepChance <= 0.0f) {
      cir.setReturnValue(false);
      return;
    }

    // Damage is kept only when the value from field_9229.method_43057() does not exceed
    // keepChance. For example, with keepChance 0.25, any value above 0.25 turns the result false.
    if (serverWorld.field_9229.method_43057() > keepChance) {
      cir.setReturnValue(false);
    }
  }

  /**
   * This is the block-position overload, gated exactly like the entity handler above.
   */
  @Inject(
      method = {
          "shouldHeatLayerDamage(Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/world/World;)Z",
          "shouldHeatLayerDamage(Lnet/minecraft/class_2338;Lnet/minecraft/class_1937;)Z"
      },
      at = @At("RETURN"),
      cancellable = true,
      remap = false,
      require = 0)
  private void pse_gateHeatLayerDamagePos(class_2338 pos, class_1937 world, CallbackInfoReturnable<Boolean> cir) {
    if (!Boolean.TRUE.equals(cir.getReturnValue())) return;
    if (!(world instanceof class_3218 serverWorld)) return;

    // Higher totality lowers the chance that heat-layer damage still applies.
    double totality = EclipseStrength.getSolarApocalypseEffectiveTotality(serverWorld);
    if (totality <= 0.0) return;

    float keepChance = EclipseStrength.toSunFactor(totality);
    if (keepChance <= 0.0f) {
      cir.setReturnValue(false);
      return;
    }

    if (serverWorld.field_9229.method_43057() > keepChance) {
      cir.setReturnValue(false);
    }
  }
}
