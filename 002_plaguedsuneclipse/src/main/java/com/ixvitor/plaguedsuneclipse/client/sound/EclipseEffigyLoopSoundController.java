/*
 * Keeps at most one effigy loop sound per client, driven by repeated tick calls. While the local
 * player holds ECLIPSE_EFFIGY in either hand, a new EclipseEffigyLoopSound is started whenever
 * none exists or method_4877 reports the current one not playing. Otherwise the sound is stopped
 * and dropped. The static current field carries the sound between calls.
 */
package com.ixvitor.plaguedsuneclipse.client.sound;

import com.ixvitor.plaguedsuneclipse.item.PseItems;
import com.ixvitor.plaguedsuneclipse.sound.PseSoundEvents;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class EclipseEffigyLoopSoundController {
    private static EclipseEffigyLoopSound current;

    private EclipseEffigyLoopSoundController() {
    }

    public static void tick(class_310 client) {
        if (client == null) {
            return;
        }
        class_1657 player = client.field_1724;
        // With no local player, any running loop is stopped so it does not outlive the player it
        // was built for.
        if (player == null) {
            stop();
            return;
        }

        if (!isHoldingEffigy(player)) {
            stop();
            return;
        }

        // Start the sound loop if not already playing, else let its tick() update position.
        if (current == null || !client.method_1483().method_4877(current)) {
            current = new EclipseEffigyLoopSound(player, PseSoundEvents.ECLIPSE_EFFIGY_LOOP);
            client.method_1483().method_4873(current);
        }
    }

    /**
     * The main hand is checked first; the off hand is checked only if the main-hand stack is empty
     * or is not the effigy.
     */
    private static boolean isHoldingEffigy(class_1657 player) {
        class_1799 main = player.method_6047();
        if (!main.method_7960() && main.method_31574(PseItems.ECLIPSE_EFFIGY)) {
            return true;
        }
        class_1799 off = player.method_6079();
        return !off.method_7960() && off.method_31574(PseItems.ECLIPSE_EFFIGY);
    }

    /**
     * Clearing current after stopNow makes repeated calls no-ops and makes tick build a new sound
     * the next time the effigy is held.
     */
    private static void stop() {
        if (current != null) {
            current.stopNow();
            current = null;
        }
    }
}
