/*
 * Client-only generated accessor that reads the post-effect processor's "passes" list, letting
 * other code inspect or change its shader passes.
 */
package com.ixvitor.plaguedsuneclipse.mixin.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_279;
import net.minecraft.class_283;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_279.class)
public interface AccessorPostEffectProcessor {
    @Accessor("passes")
    List<class_283> plaguedsuneclipse$getPasses();
}
