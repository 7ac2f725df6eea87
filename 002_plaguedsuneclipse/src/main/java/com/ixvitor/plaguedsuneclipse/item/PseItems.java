/*
 * Declares two items that each stack to one: the effigy, and a block item for
 * PseBlocks.ECLIPSE_TROPHY. init registers both under the plaguedsuneclipse namespace and adds
 * them to one item group. The static fields are built when the class loads, so
 * PseBlocks.ECLIPSE_TROPHY has to exist by then.
 */
package com.ixvitor.plaguedsuneclipse.item;

import com.ixvitor.plaguedsuneclipse.block.PseBlocks;

import net.fabricmc.fabric.api.item.v1.FabricItemSettings;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

public final class PseItems {
    public static final class_1792 ECLIPSE_EFFIGY = new EclipseEffigyItem(
            new FabricItemSettings().maxCount(1)
    );

    public static final class_1792 ECLIPSE_TROPHY = new class_1747(
            PseBlocks.ECLIPSE_TROPHY,
            new FabricItemSettings().maxCount(1)
    );

    private PseItems() {
    }

    public static void init() {
        class_2378.method_10230(class_7923.field_41178, new class_2960("plaguedsuneclipse", "eclipse_effigy"), ECLIPSE_EFFIGY);
        class_2378.method_10230(class_7923.field_41178, new class_2960("plaguedsuneclipse", "eclipse_trophy"), ECLIPSE_TROPHY);

        // The listener appends the effigy and then the trophy whenever that group's entries are
        // modified.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40197).register(entries -> {
            entries.method_45421(ECLIPSE_EFFIGY);
            entries.method_45421(ECLIPSE_TROPHY);
        });
    }
}
