// Stand-in for Fabric API's BlockRenderLayerMapImpl (net.fabricmc.fabric.impl.blockrenderlayer.BlockRenderLayerMapImpl).
package net.fabricmc.fabric.impl.blockrenderlayer;

import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.minecraft.class_1921;
import net.minecraft.class_2248;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the render layer given for each block. */
public final class BlockRenderLayerMapImpl implements BlockRenderLayerMap {
    private final Map<class_2248, class_1921> blockLayers = new ConcurrentHashMap<>();

    @Override
    public void putBlock(class_2248 block, class_1921 renderLayer) {
        Objects.requireNonNull(block, "block");
        Objects.requireNonNull(renderLayer, "renderLayer");
        blockLayers.put(block, renderLayer);
    }

    /** The layer put for the block, or null when none was. */
    public class_1921 hostLayerOf(class_2248 block) {
        return blockLayers.get(block);
    }
}
