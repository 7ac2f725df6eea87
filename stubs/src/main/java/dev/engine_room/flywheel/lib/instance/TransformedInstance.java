// Stand-in for Flywheel's TransformedInstance (dev.engine_room.flywheel.lib.instance.TransformedInstance).
package dev.engine_room.flywheel.lib.instance;

import org.joml.Quaternionf;

/**
 * One drawn model instance: a pose built with chained transforms, and a light value. The host draws no instances,
 * so it keeps neither; the calls return the instance for chaining.
 */
public class TransformedInstance implements FlatLit {
    public TransformedInstance setIdentityTransform() {
        return this;
    }

    public TransformedInstance translate(float x, float y, float z) {
        return this;
    }

    public TransformedInstance scale(float x, float y, float z) {
        return this;
    }

    public TransformedInstance rotate(Quaternionf rotation) {
        return this;
    }

    /** Marks the instance as needing an upload before the next draw. */
    public void setChanged() {
    }

    @Override
    public TransformedInstance light(int packedLight) {
        return this;
    }
}
