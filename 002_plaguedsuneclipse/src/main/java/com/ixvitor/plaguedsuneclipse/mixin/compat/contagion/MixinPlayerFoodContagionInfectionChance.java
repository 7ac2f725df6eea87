/*
 * Before a player eats, and only when the mod with id "contagion" is loaded, rolls a configured
 * percentage chance to give the player Contagion's infection effect. The roll applies only to
 * contagion:contagious_flesh or to one other specific item, each with its own config chance. Both
 * effects are looked up by registry id when needed, and the duration is read by reflection, so
 * Contagion classes are never referenced directly. The effect is not applied when the player
 * already has the infection or has Contagion's immunity effect.
 */
package com.ixvitor.plaguedsuneclipse.mixin.compat.contagion;

import com.ixvitor.plaguedsuneclipse.config.PseCommonConfig;

import java.lang.reflect.Field;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1657.class)
public abstract class MixinPlayerFoodContagionInfectionChance {

    @Inject(method = "eatFood", at = @At("HEAD"))
    private void pse_applyContagionFromFood(class_1937 world, class_1799 stack, CallbackInfoReturnable<class_1799> cir) {
        if (world == null || world.method_8608()) return;
        if (!FabricLoader.getInstance().isModLoaded("contagion")) return;
        if (stack == null || stack.method_7960()) return;

        // The value stays -1 when the item matches neither check, which makes the next check
        // return early.
        int chance = -1;

        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        if (id != null && "contagion".equals(id.method_12836()) && "contagious_flesh".equals(id.method_12832())) {
            // Config values are clamped to 0..100. For example, 150 becomes 100 and -5 becomes 0,
            // which disables infection for that item.
            chance = clampChance(PseCommonConfig.get().contagionContagiousFleshInfectionChance);
        } else if (stack.method_31574(class_1802.field_8511)) {
            chance = clampChance(PseCommonConfig.get().contagionRottenFleshInfectionChance);
        }

        if (chance <= 0) return;

        // The roll on the following line must come out below chance to continue. With a chance of
        // 30, that means roughly 30 in 100 meals proceed.
        class_1657 self = (class_1657) (Object) this;
        // Chance is a 0..100 percentage.
        if (self.method_6051().method_43048(100) >= chance) return;

        class_1291 infection = getStatusEffect("contagion", "infection");
        if (infection == null) return;

        // A player who is already infected is skipped, so eating again does not restart or replace
        // the existing effect.
        if (self.method_6059(infection)) return;

        class_1291 immunity = getStatusEffect("contagion", "immunity");
        // If the immunity id is not registered, the lookup yields null and only the infection
        // check applies.
        if (immunity != null && self.method_6059(immunity)) return;

        self.method_6092(new class_1293(infection, resolveInfectionDurationTicks(), 0));
    }

    @Unique
    private static int clampChance(int value) {
        if (value < 0) return 0;
        if (value > 100) return 100;
        return value;
    }

    @Unique
    private static class_1291 getStatusEffect(String namespace, String path) {
        try {
            // Any exception while building the id or querying the registry yields null, and
            // callers treat null as the effect being unavailable.
            return class_7923.field_41174.method_10223(new class_2960(namespace, path));
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Unique
    private static int resolveInfectionDurationTicks() {
        // Uses Contagion's configured infection duration (in seconds) when available,
        // otherwise falls back to 12000 ticks, without a hard dependency on Contagion.
        int fallbackTicks = 12000;

        try {
            // If the class or either field is missing or inaccessible, the resulting exception
            // falls through to the catch and the 12000-tick fallback.
            Class<?> cfgClass = Class.forName("net.petemc.contagion.config.ContagionConfig");
            Field instanceField = cfgClass.getField("INSTANCE");
            Object instance = instanceField.get(null);
            if (instance == null) return fallbackTicks;

            Field durationField = cfgClass.getField("infectionDuration");
            int seconds = durationField.getInt(instance);
            if (seconds <= 0) return fallbackTicks;
            // Seconds are converted to ticks at 20 per second, so 600 seconds gives 12000 ticks.
            return seconds * 20;
        } catch (Throwable ignored) {
            return fallbackTicks;
        }
    }
}
