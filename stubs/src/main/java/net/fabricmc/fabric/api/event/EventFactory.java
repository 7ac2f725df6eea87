// Stand-in for Fabric API's EventFactory (net.fabricmc.fabric.api.event.EventFactory).
package net.fabricmc.fabric.api.event;

import net.fabricmc.fabric.impl.base.event.ArrayBackedEvent;

import java.util.function.Function;

/** Creates events. */
public final class EventFactory {
    private EventFactory() {
    }

    /**
     * An event backed by an array of listeners; {@code invokerFactory} turns the current listeners into the
     * invoker (it is called again after every registration).
     */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBackedEvent<>(type, invokerFactory);
    }
}
