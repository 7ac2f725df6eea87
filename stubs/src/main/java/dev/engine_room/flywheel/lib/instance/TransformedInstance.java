// Stand-in for Flywheel's TransformedInstance (dev.engine_room.flywheel.lib.instance.TransformedInstance).
package dev.engine_room.flywheel.lib.instance;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * One drawn model instance: a pose matrix built with chained transforms, and a light value.
 */
public class TransformedInstance implements FlatLit {
    /** The pose of the instance. */
    public final Matrix4f pose = new Matrix4f();
    private int light;
    private boolean changed;

    public TransformedInstance setIdentityTransform() {
        pose.identity();
        return this;
    }

    public TransformedInstance translate(float x, float y, float z) {
        pose.translate(x, y, z);
        return this;
    }

    public TransformedInstance scale(float x, float y, float z) {
        pose.scale(x, y, z);
        return this;
    }

    public TransformedInstance rotate(Quaternionf rotation) {
        pose.rotate(rotation);
        return this;
    }

    /** Marks the instance as needing an upload before the next draw. */
    public void setChanged() {
        changed = true;
    }

    @Override
    public TransformedInstance light(int packedLight) {
        light = packedLight;
        return this;
    }
}
