// Stand-in for Minecraft 1.20.1 MovingSoundInstance (intermediary class_1101).
package net.minecraft;

/** A tickable sound that subclasses move each tick and mark done to stop. */
public abstract class class_1101 extends class_1102 implements class_1117 {
    private boolean done;

    protected class_1101(class_3414 sound, class_3419 category, class_5819 random) {
        super(sound, category, random);
    }

    @Override
    public boolean hostIsDone() {
        return done;
    }

    /** setDone. */
    protected final void method_24876() {
        done = true;
        field_5446 = false;
    }
}
