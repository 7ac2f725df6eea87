// Stand-in for Minecraft 1.20.1 Camera (intermediary class_4184).
package net.minecraft;

/** The camera: at the eyes of the entity it follows. */
public class class_4184 {
    private class_243 pos = class_243.field_1353;
    private boolean ready;

    /** getPos. */
    public class_243 method_19326() {
        return pos;
    }

    /** isReady: true once it followed an entity. */
    public boolean method_19332() {
        return ready;
    }

    /** Moves the camera to the entity's eyes (first person); null clears it. */
    public void hostUpdate(class_1297 entity) {
        if (entity == null) {
            ready = false;
            return;
        }
        pos = entity.method_19538().method_1031(0.0, entity.method_5751(), 0.0);
        ready = true;
    }
}
