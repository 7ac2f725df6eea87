// Stand-in for Minecraft 1.20.1 GameOptions (intermediary class_315).
package net.minecraft;

import host.Out;

/** The client options the code reads: clouds, sound volume (full), field of view, view distance. */
public class class_315 {
    private final class_7172<class_4063> cloudRenderMode = new class_7172<>("options.renderClouds", class_4063.field_18164,
            mode -> Out.render("clouds: " + mode.hostName()));
    private int fov = 70;
    private int viewDistance = 12;

    /** getCloudRenderMode. */
    public class_7172<class_4063> method_42528() {
        return cloudRenderMode;
    }

    /** getSoundVolume: the category's volume, always 1.0. */
    public float method_1630(class_3419 category) {
        return 1.0F;
    }

    public int hostFov() {
        return fov;
    }

    public int hostViewDistance() {
        return viewDistance;
    }
}
