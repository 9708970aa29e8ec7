/*
 * Holds a Fabric array-backed event. Listeners register on EVENT, and firing goes through
 * EVENT.invoker(), which hands the ApiRegion to each registered callback in registration order.
 */
package mc.ardacraft.ardaregions.api.event;

import mc.ardacraft.ardaregions.api.data.ApiRegion;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Fired on the server after a region has been created and saved.
 */
public class RegionCreatedEvent {

    public static final Event<RegionCreatedCallback> EVENT = EventFactory.createArrayBacked(RegionCreatedCallback.class,
        listeners -> (region) -> {
            // Listeners run one after another, so an exception from one ends the loop and skips
            // the rest for that region.
            for (RegionCreatedCallback listener : listeners) {
                listener.onRegionCreated(region);
            }
        });

    @FunctionalInterface
    public interface RegionCreatedCallback {
        void onRegionCreated(ApiRegion region);
    }
}
