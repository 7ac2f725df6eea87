// Stand-in for Minecraft 1.20.1 PersistentState (intermediary class_18).
package net.minecraft;

/** World data kept in {@code <world>/data/<id>.dat}; saved when marked dirty. */
public abstract class class_18 {
    private boolean dirty;

    public class_18() {
    }

    /** writeNbt: writes this state's data into the compound and returns it. */
    public abstract class_2487 method_75(class_2487 nbt);

    /** markDirty. */
    public void method_80() {
        dirty = true;
    }

    public boolean hostIsDirty() {
        return dirty;
    }

    public void hostSetDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
