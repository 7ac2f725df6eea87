// Stand-in for Fabric API's ServerWorldEvents (net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/** The server world load event, fired by the launcher. */
public final class ServerWorldEvents {
    /**
     * Fabric API also has an UNLOAD event; this stub offers only LOAD.
     */
    public static final Event<Load> LOAD = EventFactory.createArrayBacked(Load.class,
            listeners -> (server, world) -> {
                for (Load listener : listeners) {
                    listener.onWorldLoad(server, world);
                }
            });

    private ServerWorldEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onWorldLoad(MinecraftServer server, class_3218 world);
    }
}
