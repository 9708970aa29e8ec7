// Stand-in for Fabric API's Event: not the real class.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    /** Calls every registered listener, in registration order. */
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
