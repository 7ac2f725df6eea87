// Stand-in for Fabric API's FabricBlockSettings (net.fabricmc.fabric.api.object.builder.v1.block.FabricBlockSettings).
package net.fabricmc.fabric.api.object.builder.v1.block;

import net.minecraft.class_4970;

/** Block settings that can start as a copy of another block's settings. */
public class FabricBlockSettings extends class_4970.class_2251 {
    protected FabricBlockSettings() {
        super();
    }

    /** A copy of the settings the block was built with. */
    public static FabricBlockSettings copyOf(class_4970 block) {
        return copyOf(block.hostSettings());
    }

    /** A copy of the given settings. */
    public static FabricBlockSettings copyOf(class_4970.class_2251 settings) {
        FabricBlockSettings copy = new FabricBlockSettings();
        copy.hostCopyFrom(settings);
        return copy;
    }

    /** The block does not hide the faces of its neighbours and lets light through like glass. */
    public FabricBlockSettings nonOpaque() {
        hostNonOpaque();
        return this;
    }
}
