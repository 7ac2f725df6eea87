// Stand-in for GeckoLib 4's RawAnimation (software.bernie.geckolib.core.animation.RawAnimation).
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** A sequence of named animations, each looped: {@code RawAnimation.begin().thenLoop("pulse")}. */
public final class RawAnimation {
    private final List<String> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    /** Then plays the named animation over and over. */
    public RawAnimation thenLoop(String animationName) {
        stages.add(animationName);
        return this;
    }

    public int getStageCount() {
        return stages.size();
    }

    /** For example {@code pulse (loop)}, stages joined by {@code " then "}. */
    @Override
    public String toString() {
        return stages.stream().map(name -> name + " (loop)").collect(Collectors.joining(" then "));
    }
}
