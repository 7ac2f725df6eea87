// Stand-in for Fabric API's Event (net.fabricmc.fabric.api.event.Event).
package net.fabricmc.fabric.api.event;

/**
 * An event: listeners are {@link #register registered}, and {@link #invoker()} returns one listener of the
 * same type that calls every registered listener in registration order.
 */
public abstract class Event<T> {
    /** The current invoker; replaced each time a listener is registered. */
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
