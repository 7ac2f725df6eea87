// Stand-in for NeepMeat's mixin on living entities' hurt sound (LivingEntity, intermediary class_1309).
package com.neep.neepmeat.mixin;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_3414;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * NeepMeat's fleshy echo: before a living entity's hurt sound is chosen, it asks the entity for its hurt sound again
 * (a call back into getHurtSound on the same thread, which recurses unless something stops it) and logs the echo
 * when it changes.
 */
@Mixin(class_1309.class)
public abstract class LivingEntityHurtSoundMixin {
    @Unique
    private static String neepmeat$lastEcho = "";

    @Shadow
    protected abstract class_3414 method_6011(class_1282 source);

    @Inject(method = "method_6011", at = @At("HEAD"), remap = false)
    private void neepmeat$fleshEcho(class_1282 source, CallbackInfoReturnable<class_3414> cir) {
        class_3414 echo = method_6011(source);
        String line = "flesh echo of " + ((class_1309) (Object) this).method_5820() + "'s hurt sound: " + echo;
        if (!line.equals(neepmeat$lastEcho)) {
            neepmeat$lastEcho = line;
            LoggerFactory.getLogger("NeepMeat").info(line);
        }
    }
}
