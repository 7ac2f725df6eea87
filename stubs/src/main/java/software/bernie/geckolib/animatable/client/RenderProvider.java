// Stand-in for GeckoLib 4's RenderProvider (software.bernie.geckolib.animatable.client.RenderProvider).
package software.bernie.geckolib.animatable.client;

import net.minecraft.class_756;

/** What a GeckoLib item hands to the client to draw it. */
public interface RenderProvider {
    /** A provider with no renderer of its own. */
    RenderProvider DEFAULT = new RenderProvider() {
    };

    /** The item's own renderer; null means the game's usual item rendering. */
    default class_756 getCustomRenderer() {
        return null;
    }
}
