// Stand-in for Minecraft 1.20.1 SoundEvent (intermediary class_3414).
package net.minecraft;

/** A sound event: its id; its hearing range grows with the volume. */
public class class_3414 {
    private final class_2960 id;

    private class_3414(class_2960 id) {
        this.id = id;
    }

    /** A sound event whose range grows with its volume. */
    public static class_3414 method_47908(class_2960 id) {
        return new class_3414(id);
    }

    public class_2960 hostId() {
        return id;
    }

    /** How far the sound is heard at that volume. */
    public float hostRange(float volume) {
        return volume > 1.0F ? 16.0F * volume : 16.0F;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
