// Stand-in for GeckoLib 4's GeoAnimatable (software.bernie.geckolib.core.animatable.GeoAnimatable).
package software.bernie.geckolib.core.animatable;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

/** Something GeckoLib animates: it names its animation controllers and keeps their instance cache. */
public interface GeoAnimatable {
    /** Adds this animatable's controllers; called once for each new animation manager. */
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();
}
