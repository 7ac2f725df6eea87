/*
 * Supplies GeckoLib with the geometry, texture and animation files used to draw the effigy item,
 * all under the plaguedsuneclipse namespace.
 */
package com.ixvitor.plaguedsuneclipse.client.render.item;

import com.ixvitor.plaguedsuneclipse.item.EclipseEffigyItem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

import software.bernie.geckolib.model.GeoModel;

@Environment(EnvType.CLIENT)
public final class EclipseEffigyModel extends GeoModel<EclipseEffigyItem> {
    private static final class_2960 MODEL = new class_2960("plaguedsuneclipse", "geo/eclipse_effigy.geo.json");
    private static final class_2960 TEXTURE = new class_2960("plaguedsuneclipse", "textures/item/black_heart.png");
    private static final class_2960 ANIM = new class_2960("plaguedsuneclipse", "animations/eclipse_effigy.animation.json");

    /**
     * Each getter returns the same shared location whatever animatable is passed in, so every
     * effigy instance draws with identical files.
     */
    @Override
    public class_2960 getModelResource(EclipseEffigyItem animatable) {
        return MODEL;
    }

    @Override
    public class_2960 getTextureResource(EclipseEffigyItem animatable) {
        return TEXTURE;
    }

    @Override
    public class_2960 getAnimationResource(EclipseEffigyItem animatable) {
        return ANIM;
    }
}
