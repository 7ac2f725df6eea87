// Stand-in for GeckoLib 4's PlayState (software.bernie.geckolib.core.object.PlayState).
package software.bernie.geckolib.core.object;

/** What an animation handler answers: keep playing, or stop. */
public enum PlayState {
    CONTINUE,
    STOP
}
