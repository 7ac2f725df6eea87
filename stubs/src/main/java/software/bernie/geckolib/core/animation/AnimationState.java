// Stand-in for GeckoLib 4's AnimationState (software.bernie.geckolib.core.animation.AnimationState).
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

/** What an animation handler is asked with: the controller it answers for. */
public class AnimationState<T extends GeoAnimatable> {
    private AnimationController<T> controller;

    public AnimationState<T> withController(AnimationController<T> controller) {
        this.controller = controller;
        return this;
    }

    /** Gives the controller this animation. */
    public void setAnimation(RawAnimation animation) {
        controller.setAnimation(animation);
    }

    /** Gives the controller this animation and answers {@link PlayState#CONTINUE}. */
    public PlayState setAndContinue(RawAnimation animation) {
        setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
