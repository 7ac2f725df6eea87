/*
 * A client-only looping sound tied to one player. The constructor turns on repeat and copies the
 * player's coordinates. Each method_16896 call copies them again, or ends the sound once
 * method_31481 reports true. stopNow ends the sound and also hands it to method_4870 on the
 * client's method_1483 object.
 */
package com.ixvitor.plaguedsuneclipse.client.sound;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;

@Environment(EnvType.CLIENT)
public final class EclipseEffigyLoopSound extends class_1101 {
    private final class_1657 player;

    public EclipseEffigyLoopSound(class_1657 player, class_3414 event) {
        super(event, class_3419.field_15248, class_1113.method_43221());
        this.player = player;
        this.field_5446 = true; // repeat
        this.field_5451 = 0;
        this.field_5442 = 1.0F;
        this.field_5441 = 1.0F;
        this.field_18936 = false;
        this.field_5440 = class_1113.class_1114.field_5478;
        // Seeds the position from the player before the first method_16896 call.
        updatePos();
    }

    private void updatePos() {
        // Coordinates are narrowed to float to fit the inherited position fields.
        this.field_5439 = (float) player.method_23317();
        this.field_5450 = (float) player.method_23318();
        this.field_5449 = (float) player.method_23321();
    }

    @Override
    public void method_16896() {
        // Continuously track the holder's position so the sound follows them.
        if (player.method_31481()) {
            // Once method_31481 is true, the sound ends and position copying stops, so a removed
            // player is not followed further.
            this.method_24876();
            return;
        }
        updatePos();

        class_310 mc = class_310.method_1551();
        if (mc != null && mc.method_1493()) {
            // Nothing extra to do while the game is paused.
        }
    }

    /**
     * Ends the sound and also passes it to method_4870, unlike the tick path, which only calls
     * method_24876.
     */
    public void stopNow() {
        this.method_24876();
        class_1144 sm = class_310.method_1551().method_1483();
        sm.method_4870(this);
    }
}
