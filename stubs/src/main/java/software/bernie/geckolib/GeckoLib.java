// Stand-in for GeckoLib 4's main class (software.bernie.geckolib.GeckoLib).
package software.bernie.geckolib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.RenderProvider;
import software.bernie.geckolib.renderer.GeoItemRenderer;

import java.util.ArrayList;
import java.util.List;

/** GeckoLib's entry: mods call {@link #initialize()} from their initializer. */
public final class GeckoLib {
    private static final Logger LOGGER = LoggerFactory.getLogger("GeckoLib");

    private static volatile boolean initialized;

    private GeckoLib() {
    }

    /** Sets GeckoLib up; later calls do nothing. */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        LOGGER.info("GeckoLib initialized");
    }

    /**
     * What a GeckoLib item hands over and draws, one line each: the render provider, its renderer, and (when
     * the renderer is a {@link GeoItemRenderer}) one rendered frame — model, texture, animation file and the
     * controllers with their animations.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<String> hostDescribeItem(Object item) {
        List<String> lines = new ArrayList<>();
        if (!(item instanceof GeoItem geoItem)) {
            lines.add("not a GeckoLib item");
            return lines;
        }
        Object provider = geoItem.getRenderProvider().get();
        lines.add("render provider: " + (provider == null ? "none" : provider.getClass().getName()));
        if (!(provider instanceof RenderProvider renderProvider)) {
            return lines;
        }
        Object renderer = renderProvider.getCustomRenderer();
        lines.add("renderer: " + (renderer == null ? "none" : renderer.getClass().getName()));
        if (renderer instanceof GeoItemRenderer geoRenderer) {
            lines.addAll(geoRenderer.hostRender((net.minecraft.class_1792) item));
        }
        return lines;
    }
}
