/*
 * Hands GeckoLib one renderer per provider, built once when the provider is created and returned
 * on every later request.
 */
package com.ixvitor.plaguedsuneclipse.client.render.item;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_756;

import software.bernie.geckolib.animatable.client.RenderProvider;

@Environment(EnvType.CLIENT)
public final class EclipseEffigyRenderProvider implements RenderProvider {
    private final EclipseEffigyRenderer renderer = new EclipseEffigyRenderer();

    @Override
    public class_756 getCustomRenderer() {
        return renderer;
    }
}
