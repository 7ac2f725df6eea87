// Stand-in for Entity Culling's Cullable (dev.tr7zw.entityculling.versionless.access.Cullable).
package dev.tr7zw.entityculling.versionless.access;

/**
 * Culling state that Entity Culling keeps on every entity.
 */
public interface Cullable {
    /** Keeps the entity visible (not culled) for a short while from now. */
    void setTimeout();

    /** True while a setTimeout() is still running. */
    boolean isForcedVisible();

    void setCulled(boolean value);

    boolean isCulled();

    void setOutOfCamera(boolean value);
}
