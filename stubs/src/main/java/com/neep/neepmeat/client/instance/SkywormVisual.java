// Stand-in for NeepMeat's skyworm Flywheel visual (com.neep.neepmeat.client.instance.SkywormVisual).
package com.neep.neepmeat.client.instance;

import com.neep.neepmeat.entity.SkywormEntity;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import java.util.ArrayList;
import java.util.List;
import org.joml.Vector3f;

/**
 * Draws one skyworm as a chain of body segments. Each frame the head sits at the worm's position and the body
 * trails straight up into the sky (or down into the ground when it comes from below), swaying when wobble is allowed.
 */
public class SkywormVisual implements DynamicVisual {
    /** Distance between two segments, in blocks. */
    public static final float SEGMENT_LENGTH = 5.0f;
    /** Sky light 15, block light 0, packed. */
    private static final int FULL_SKY_LIGHT = 15 << 20;

    protected final SkywormEntity entity;
    protected final List<TransformedInstance> body = new ArrayList<>();
    protected final Scales scales;
    private boolean ownFrame;

    public SkywormVisual(SkywormEntity entity) {
        this.entity = entity;
        int n = entity.getLength();
        float[] s = new float[n];
        for (int i = 0; i < n; i++) {
            body.add(new TransformedInstance());
            s[i] = 1.0f - 0.5f * i / Math.max(1, n - 1);
        }
        this.scales = new Scales(s);
    }

    /** The worm's head position this frame. */
    public Vector3f getVisualPosition(float partialTick) {
        return new Vector3f((float) entity.method_23317(), (float) entity.method_23318(), (float) entity.method_23321());
    }

    /** Gives the instances the light at the worm (open sky). */
    public void relight(float partialTick, FlatLit... instances) {
        for (FlatLit instance : instances) {
            if (instance != null) {
                instance.light(FULL_SKY_LIGHT);
            }
        }
    }

    @Override
    public void beginFrame(DynamicVisual.Context context) {
        ownFrame = true;
        float partialTick = context.partialTick();
        Vector3f head = getVisualPosition(partialTick);
        float sway = entity.allowWobble() ? 0.3f : 0.0f;
        float along = entity.isFromBelow() ? -SEGMENT_LENGTH : SEGMENT_LENGTH;
        float time = entity.field_6012 + partialTick;
        for (int i = 0; i < body.size(); i++) {
            float scale = scales.getFloat(i) * (i == entity.getBulge() ? 1.2f : 1.0f);
            body.get(i).setIdentityTransform()
                    .translate(head.x + sway * (float) Math.sin(time / 10.0f + i * 0.4f), head.y + along * i,
                            head.z + sway * (float) Math.cos(time / 15.0f + i * 0.4f))
                    .scale(scale, scale, scale)
                    .translate(-0.5f, 0.0f, -0.5f)
                    .setChanged();
        }
        relight(partialTick, body.toArray(new FlatLit[0]));
    }

    public SkywormEntity hostEntity() {
        return entity;
    }

    /** Clears the flag that the visual's own beginFrame body ran; see {@link #hostOwnFrame()}. */
    public void hostResetFrame() {
        ownFrame = false;
    }

    /** True when the visual's own beginFrame body ran this frame (false when something took it over). */
    public boolean hostOwnFrame() {
        return ownFrame;
    }

    public List<TransformedInstance> hostBody() {
        return body;
    }

    /**
     * Per-segment scale factors, head first.
     */
    public static final class Scales {
        private final float[] values;

        Scales(float[] values) {
            this.values = values;
        }

        public float getFloat(int index) {
            return values[index];
        }
    }
}
