// Stand-in for GeckoLib 4's GeoItemRenderer (software.bernie.geckolib.renderer.GeoItemRenderer).
package software.bernie.geckolib.renderer;

import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_756;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.model.GeoModel;

import java.util.ArrayList;
import java.util.List;

/** Draws a GeckoLib item with its model; a frame runs the item's animation controllers. */
public class GeoItemRenderer<T extends class_1792 & GeoAnimatable> extends class_756 {
    protected final GeoModel<T> model;

    public GeoItemRenderer(GeoModel<T> model) {
        super();
        this.model = model;
    }

    /**
     * One frame of the item (instance id 0): runs its controllers and returns what is drawn, one line each:
     * model, texture, animation file, then every controller with the animation it plays.
     */
    public List<String> hostRender(T animatable) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(0L);
        manager.hostProcess();
        List<String> lines = new ArrayList<>();
        lines.add("model: " + id(model.getModelResource(animatable)));
        lines.add("texture: " + id(model.getTextureResource(animatable)));
        lines.add("animations: " + id(model.getAnimationResource(animatable)));
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            lines.add("controller " + controller);
        }
        return lines;
    }

    private static String id(class_2960 id) {
        return id == null ? "none" : id.method_12836() + ":" + id.method_12832();
    }
}
