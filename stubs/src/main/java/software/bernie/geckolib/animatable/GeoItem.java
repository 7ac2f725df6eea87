// Stand-in for GeckoLib 4's GeoItem (software.bernie.geckolib.animatable.GeoItem).
package software.bernie.geckolib.animatable;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** An item animated by GeckoLib; on a client it hands over a render provider. */
public interface GeoItem extends GeoAnimatable {
    /**
     * The supplier an item keeps for its render provider: on a dedicated server it always gives null; on a
     * client the first {@code get()} calls {@link #createRenderer} and later calls give what it handed over.
     */
    static Supplier<Object> makeRenderer(GeoItem item) {
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) {
            return () -> null;
        }
        return new Supplier<>() {
            private boolean made;
            private Object provider;

            @Override
            public synchronized Object get() {
                if (!made) {
                    made = true;
                    item.createRenderer(given -> provider = given);
                }
                return provider;
            }
        };
    }

    /** Hands the item's render provider to the consumer (client only); by default none. */
    default void createRenderer(Consumer<Object> consumer) {
    }

    /** The supplier made by {@link #makeRenderer}. */
    Supplier<Object> getRenderProvider();
}
