// Stand-in for Fabric API's CommandRegistrationCallback (net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback).
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2168;

/**
 * Registers server commands into the server's dispatcher; fired by the launcher with
 * {@code MinecraftServer.hostDispatcher()}. The registry access and the registration environment are not
 * modelled: they are passed as plain objects (the launcher may pass null).
 */
@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(CommandRegistrationCallback.class,
            listeners -> (dispatcher, registryAccess, environment) -> {
                for (CommandRegistrationCallback listener : listeners) {
                    listener.register(dispatcher, registryAccess, environment);
                }
            });

    void register(CommandDispatcher<class_2168> dispatcher, Object registryAccess, Object environment);
}
