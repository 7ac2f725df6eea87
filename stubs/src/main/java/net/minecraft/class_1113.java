// Stand-in for Minecraft 1.20.1 SoundInstance (intermediary class_1113).
package net.minecraft;

/** A sound to play: which sound, its category, where, how loud, and whether it repeats. */
public interface class_1113 {
    /** createRandom: a fresh random for a sound instance. */
    static class_5819 method_43221() {
        return class_5819.hostCreate();
    }

    class_2960 hostId();

    class_3419 hostCategory();

    float hostVolume();

    double hostX();

    double hostY();

    double hostZ();

    boolean hostRepeat();

    boolean hostRelative();

    class_1114 hostAttenuationType();

    /** AttenuationType: how the volume falls off with distance. */
    enum class_1114 {
        /** NONE. */
        field_5478,
        /** LINEAR. */
        field_5476
    }
}
