// Stand-in for Solar Apocalypse's mixin on grass random ticks (SpreadableBlock, intermediary class_2500).
package com.smushytaco.solar_apocalypse.mixin;

import com.smushytaco.solar_apocalypse.SolarApocalypse;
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
 * After a grass block's own random tick, grass struck by the apocalypse sun dies.
 */
@Mixin(class_2500.class)
public abstract class SpreadableBlockMixin {
    @Inject(method = "method_9514", at = @At("TAIL"), remap = false)
    private void solarApocalypse$decayInSun(class_2680 state, class_3218 world, class_2338 pos, class_5819 random, CallbackInfo ci) {
        SolarApocalypse.INSTANCE.decayGrass(world, pos, true);
    }
}
