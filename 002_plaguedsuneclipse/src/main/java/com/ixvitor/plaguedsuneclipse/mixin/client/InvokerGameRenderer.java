/*
 * Client-only generated invoker that lets other code call the game renderer's post-processor load
 * and disable methods and its FOV and basic projection matrix methods by casting the renderer to
 * this interface. Arguments pass straight through.
 */
package com.ixvitor.plaguedsuneclipse.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public interface InvokerGameRenderer {
    @Invoker("loadPostProcessor")
    void plaguedsuneclipse$loadPostProcessor(class_2960 identifier);

    @Invoker("disablePostProcessor")
    void plaguedsuneclipse$disablePostProcessor();

    @Invoker("getFov")
    double plaguedsuneclipse$getFov(class_4184 camera, float tickDelta, boolean changingFov);

    @Invoker("getBasicProjectionMatrix")
    Matrix4f plaguedsuneclipse$getBasicProjectionMatrix(double fov);
}
