// Stand-in for the NeepMeat mod's start (mod id neepmeat).
package com.neep.neepmeat;

import com.neep.neepmeat.init.NMEntities;
import net.fabricmc.api.ModInitializer;

/**
 * Registers the skyworm entity type.
 */
public class NeepMeat implements ModInitializer {
    @Override
    public void onInitialize() {
        NMEntities.init();
    }
}
