package mc.ardacraft.ardaregions.api.event;

import mc.ardacraft.ardaregions.api.data.ApiRegion;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Fired on the server after a region has been replaced and saved. oldRegion may be null.
 */
public class RegionUpdatedEvent {

    public static final Event<RegionUpdatedCallback> EVENT = EventFactory.createArrayBacked(RegionUpdatedCallback.class,
        listeners -> (oldRegion, newRegion) -> {
            for (RegionUpdatedCallback listener : listeners) {
                listener.onRegionUpdated(oldRegion, newRegion);
            }
        });

    @FunctionalInterface
    public interface RegionUpdatedCallback {
        void onRegionUpdated(ApiRegion oldRegion, ApiRegion newRegion);
    }
}
