// Stand-in for Fabric API's FabricItemSettings (net.fabricmc.fabric.api.item.v1.FabricItemSettings).
package net.fabricmc.fabric.api.item.v1;

import net.minecraft.class_1792;

/** Item settings with chainable setters that keep the Fabric type. */
public class FabricItemSettings extends class_1792.class_1793 {
    public FabricItemSettings() {
        super();
    }

    /** The most items one stack may hold. */
    public FabricItemSettings maxCount(int maxCount) {
        hostMaxCount(maxCount);
        return this;
    }
}
