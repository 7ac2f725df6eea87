// Stand-in for NeepMeat's skyworm entity (neepmeat:skyworm).
package com.neep.neepmeat.entity;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1937;

/**
 * A long sky worm. It has no gravity or mind of its own: it stays where it is put and only ages; its body is drawn
 * on the client by a SkywormVisual that reads the body settings below.
 */
public class SkywormEntity extends class_1297 {
    private final int length = 50;
    private boolean allowWobble = true;
    private boolean fromBelow = true;
    private int bulge = -1;

    public SkywormEntity(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    @Override
    public void hostTick() {
        field_6012++;
    }

    /** Number of body segments. */
    public int getLength() {
        return length;
    }

    /** Whether the body sways. */
    public boolean allowWobble() {
        return allowWobble;
    }

    public void setAllowWobble(boolean allowWobble) {
        this.allowWobble = allowWobble;
    }

    /** Whether the worm rises out of the ground (true) or hangs from the sky (false). */
    public boolean isFromBelow() {
        return fromBelow;
    }

    public void setFromBelow(boolean fromBelow) {
        this.fromBelow = fromBelow;
    }

    /** Index of the swollen segment, -1 for none. */
    public int getBulge() {
        return bulge;
    }

    public void setBulge(int bulge) {
        this.bulge = bulge;
    }

    /** Which way the bulge travels along the body: +1 to the tail, -1 to the head (the host's bulge stays put). */
    public void setBulgeDirection(int bulgeDirection) {
    }
}
