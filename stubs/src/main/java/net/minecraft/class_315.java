// Stand-in for Minecraft 1.20.1 GameOptions (intermediary class_315).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import host.Out;

/** The client options the code reads: clouds, sound volumes per category, field of view, view distance. */
public class class_315 {
    private final class_7172<class_4063> cloudRenderMode = new class_7172<>("options.renderClouds", class_4063.field_18164,
            mode -> Out.render("clouds: " + mode.hostName()));
    private final Map<class_3419, Float> soundVolumes = new HashMap<>();
    private int fov = 70;
    private int viewDistance = 12;

    /** getCloudRenderMode. */
    public class_7172<class_4063> method_42528() {
        return cloudRenderMode;
    }

    /** getSoundVolume: the category's volume, 1.0 unless changed. */
    public float method_1630(class_3419 category) {
        return soundVolumes.getOrDefault(category, 1.0F);
    }

    public void hostSetSoundVolume(class_3419 category, float volume) {
        soundVolumes.put(category, Math.max(0.0F, Math.min(1.0F, volume)));
    }

    public int hostFov() {
        return fov;
    }

    public int hostViewDistance() {
        return viewDistance;
    }
}
