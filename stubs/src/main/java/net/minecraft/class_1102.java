// Stand-in for Minecraft 1.20.1 AbstractSoundInstance (intermediary class_1102).
package net.minecraft;

/** A sound instance keeping its settings in fields subclasses set. */
public abstract class class_1102 implements class_1113 {
    protected final class_3414 hostSound;
    protected final class_3419 hostCategory;
    /** volume. */
    protected float field_5442 = 1.0F;
    /** pitch. */
    protected float field_5441 = 1.0F;
    /** x. */
    protected double field_5439;
    /** y. */
    protected double field_5450;
    /** z. */
    protected double field_5449;
    /** repeat. */
    protected boolean field_5446;
    /** repeatDelay. */
    protected int field_5451;
    /** attenuationType. */
    protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5476;
    /** relative. */
    protected boolean field_18936;

    /**
     * The random argument is ignored in this stub, unlike Minecraft, which keeps it in a field for
     * subclasses to use.
     */
    protected class_1102(class_3414 sound, class_3419 category, class_5819 random) {
        this.hostSound = sound;
        this.hostCategory = category;
    }

    @Override
    public class_2960 hostId() {
        return hostSound.hostId();
    }

    @Override
    public class_3419 hostCategory() {
        return hostCategory;
    }

    @Override
    public float hostVolume() {
        return field_5442;
    }

    @Override
    public double hostX() {
        return field_5439;
    }

    @Override
    public double hostY() {
        return field_5450;
    }

    @Override
    public double hostZ() {
        return field_5449;
    }

    @Override
    public boolean hostRepeat() {
        return field_5446;
    }

    @Override
    public boolean hostRelative() {
        return field_18936;
    }

    @Override
    public class_1113.class_1114 hostAttenuationType() {
        return field_5440;
    }
}
