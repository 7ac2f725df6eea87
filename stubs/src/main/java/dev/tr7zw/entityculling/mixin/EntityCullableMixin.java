// Stand-in for Entity Culling's mixin that makes every Entity (intermediary class_1297) a Cullable.
package dev.tr7zw.entityculling.mixin;

import dev.tr7zw.entityculling.EntityCullingClient;
import dev.tr7zw.entityculling.versionless.access.Cullable;
import net.minecraft.class_1297;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds the culling state to every entity.
 */
@Mixin(class_1297.class)
public abstract class EntityCullableMixin implements Cullable {
    @Unique
    private boolean entityculling$culled;
    @Unique
    private long entityculling$visibleUntil = Long.MIN_VALUE;

    @Override
    public void setTimeout() {
        entityculling$visibleUntil = EntityCullingClient.ticks + EntityCullingClient.TIMEOUT_TICKS;
    }

    @Override
    public boolean isForcedVisible() {
        return entityculling$visibleUntil > EntityCullingClient.ticks;
    }

    @Override
    public void setCulled(boolean value) {
        entityculling$culled = value;
    }

    @Override
    public boolean isCulled() {
        return entityculling$culled;
    }

    /** Entity Culling's render hooks read this flag; the host has none of them, so it is not kept. */
    @Override
    public void setOutOfCamera(boolean value) {
    }
}
