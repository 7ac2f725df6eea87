// Stand-in for Fabric API's BlockRenderLayerMap (net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap).
package net.fabricmc.fabric.api.blockrenderlayer.v1;

import net.minecraft.class_1921;
import net.minecraft.class_2248;

/** Which render layer a block is drawn in (cutout, translucent, ...); the host draws no blocks and keeps none. */
public interface BlockRenderLayerMap {
    BlockRenderLayerMap INSTANCE = (block, renderLayer) -> {
    };

    void putBlock(class_2248 block, class_1921 renderLayer);
}
