// Stand-in for Flywheel's DynamicVisual (dev.engine_room.flywheel.api.visual), as NeepMeat's SkywormVisual uses it.
package dev.engine_room.flywheel.api.visual;

/**
 * A visual updated once per rendered frame.
 */
public interface DynamicVisual {
    /** Called once per frame before the visual's instances are drawn. */
    void beginFrame(Context context);

    /**
     * What a frame tells its dynamic visuals.
     */
    interface Context {
        /** Fraction of the current game tick elapsed at this frame, 0..1. */
        float partialTick();
    }
}
