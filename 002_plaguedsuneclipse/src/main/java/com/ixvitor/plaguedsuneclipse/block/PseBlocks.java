/*
 * Creates the trophy block when the class loads, copying an existing block's settings but marked
 * non-opaque, and registers it under plaguedsuneclipse:eclipse_trophy when init runs.
 */
package com.ixvitor.plaguedsuneclipse.block;

import net.fabricmc.fabric.api.object.builder.v1.block.FabricBlockSettings;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class PseBlocks {
    private PseBlocks() {}

    public static final class_2248 ECLIPSE_TROPHY = new EclipseTrophyBlock(
            FabricBlockSettings.copyOf(class_2246.field_10085).nonOpaque()
    );

    public static void init() {
        class_2378.method_10230(class_7923.field_41175, new class_2960("plaguedsuneclipse", "eclipse_trophy"), ECLIPSE_TROPHY);
    }
}
