// Stand-in for Minecraft 1.20.1 SoundEvent (intermediary class_3414).
package net.minecraft;

/** A sound event: its id and, when fixed, its hearing range. */
public class class_3414 {
    private final class_2960 id;
    private final float fixedRange;
    private final boolean useStaticRange;

    private class_3414(class_2960 id, float fixedRange, boolean useStaticRange) {
        this.id = id;
        this.fixedRange = fixedRange;
        this.useStaticRange = useStaticRange;
    }

    /** A sound event whose range grows with its volume. */
    public static class_3414 method_47908(class_2960 id) {
        return new class_3414(id, 16.0F, false);
    }

    /** A sound event with a fixed range. */
    public static class_3414 hostOfFixedRange(class_2960 id, float range) {
        return new class_3414(id, range, true);
    }

    public class_2960 hostId() {
        return id;
    }

    /** How far the sound is heard at that volume. */
    public float hostRange(float volume) {
        return useStaticRange ? fixedRange : (volume > 1.0F ? 16.0F * volume : 16.0F);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
