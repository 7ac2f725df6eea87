// Stand-in for GeckoLib 4's RawAnimation (software.bernie.geckolib.core.animation.RawAnimation).
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A sequence of named animations, each played once or looped: {@code RawAnimation.begin().thenLoop("pulse")}. */
public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    /** Then plays the named animation once. */
    public RawAnimation thenPlay(String animationName) {
        stages.add(new Stage(animationName, false));
        return this;
    }

    /** Then plays the named animation over and over. */
    public RawAnimation thenLoop(String animationName) {
        stages.add(new Stage(animationName, true));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return Collections.unmodifiableList(stages);
    }

    public int getStageCount() {
        return stages.size();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof RawAnimation raw && stages.equals(raw.stages));
    }

    @Override
    public int hashCode() {
        return Objects.hash(stages);
    }

    /** For example {@code pulse (loop)}, stages joined by {@code " then "}. */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        for (Stage stage : stages) {
            parts.add(stage.toString());
        }
        return String.join(" then ", parts);
    }

    /** One animation of the sequence. */
    public record Stage(String animationName, boolean loop) {
        @Override
        public String toString() {
            return animationName + (loop ? " (loop)" : " (once)");
        }
    }
}
