// Stand-in for GeckoLib 4's GeckoLibUtil (software.bernie.geckolib.util.GeckoLibUtil).
package software.bernie.geckolib.util;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;

/** Helpers for animatables. */
public final class GeckoLibUtil {
    private GeckoLibUtil() {
    }

    /** A new instance cache for the animatable (items keep one manager per instance id). */
    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        return new SingletonAnimatableInstanceCache(animatable);
    }
}
