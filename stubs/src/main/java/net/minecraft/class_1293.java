// Stand-in for Minecraft 1.20.1 StatusEffectInstance (intermediary class_1293).
package net.minecraft;

/** An applied status effect: type, remaining duration in ticks and amplifier (the display flags are not kept). */
public class class_1293 {
    private final class_1291 effect;
    private int duration;
    private int amplifier;

    public class_1293(class_1291 effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true);
    }

    public class_1293(class_1291 effect, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public class_1291 hostEffect() {
        return effect;
    }

    /** The effect type (same as hostEffect). */
    public class_1291 hostType() {
        return effect;
    }

    public int hostDuration() {
        return duration;
    }

    public int hostAmplifier() {
        return amplifier;
    }

    /** Counts one tick down; returns whether the effect is still active. */
    public boolean hostTick() {
        if (duration > 0) {
            duration--;
        }
        return duration > 0;
    }

    /**
     * Merges a re-applied instance of the same effect: a higher amplifier replaces this one, the same amplifier
     * with a longer duration extends it. Returns whether anything changed.
     */
    public boolean hostUpgrade(class_1293 other) {
        if (other.effect != effect) {
            return false;
        }
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && other.duration > duration) {
            duration = other.duration;
            changed = true;
        }
        return changed;
    }
}
