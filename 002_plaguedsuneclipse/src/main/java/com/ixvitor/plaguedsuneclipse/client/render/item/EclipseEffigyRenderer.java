/*
 * Draws the effigy item through GeckoLib's item renderer, using a fresh model that fixes its
 * geometry, texture and animation files.
 */
package com.ixvitor.plaguedsuneclipse.client.render.item;

import com.ixvitor.plaguedsuneclipse.item.EclipseEffigyItem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import software.bernie.geckolib.renderer.GeoItemRenderer;

@Environment(EnvType.CLIENT)
public final class EclipseEffigyRenderer extends GeoItemRenderer<EclipseEffigyItem> {
    public EclipseEffigyRenderer() {
        super(new EclipseEffigyModel());
    }
}
