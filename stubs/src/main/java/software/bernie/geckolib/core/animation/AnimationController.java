// Stand-in for GeckoLib 4's AnimationController (software.bernie.geckolib.core.animation.AnimationController).
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

/**
 * A named animation channel of an animatable. Each frame its handler is asked what to play
 * ({@link #hostProcess}); the controller keeps the animation it was given.
 */
public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private final AnimationStateHandler<T> stateHandler;
    private RawAnimation currentRawAnimation;
    private State animationState = State.STOPPED;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.name = name;
        this.stateHandler = animationHandler;
    }

    public String getName() {
        return name;
    }

    /** Plays this animation from now on (null or empty stops the controller). */
    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getStageCount() == 0) {
            stop();
            return;
        }
        currentRawAnimation = rawAnimation;
        animationState = State.RUNNING;
    }

    public void stop() {
        animationState = State.STOPPED;
    }

    /** One frame: asks the handler what to play; {@link PlayState#STOP} stops the controller. */
    public void hostProcess() {
        PlayState result = stateHandler.handle(new AnimationState<T>().withController(this));
        if (result == PlayState.STOP || currentRawAnimation == null) {
            stop();
        }
    }

    @Override
    public String toString() {
        return name + ": " + (currentRawAnimation == null ? "none" : currentRawAnimation) + ", " + animationState;
    }

    /** Decides each frame which animation the controller plays. */
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    /** Whether the controller is playing. */
    public enum State {
        RUNNING,
        STOPPED
    }
}
