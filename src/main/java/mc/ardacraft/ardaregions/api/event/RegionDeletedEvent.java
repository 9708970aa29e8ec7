/*
 * Uses the same array-backed pattern as the creation event, but listeners receive only the deleted
 * region's id, not an ApiRegion snapshot.
 */
package mc.ardacraft.ardaregions.api.event;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Fired on the server after a region has been deleted.
 */
public class RegionDeletedEvent {

    public static final Event<RegionDeletedCallback> EVENT = EventFactory.createArrayBacked(RegionDeletedCallback.class,
        listeners -> (regionId) -> {
            for (RegionDeletedCallback listener : listeners) {
                // An exception thrown by one listener ends the loop, so the listeners after it are
                // not called.
                listener.onRegionDeleted(regionId);
            }
        });

    @FunctionalInterface
    public interface RegionDeletedCallback {
        void onRegionDeleted(String regionId);
    }
}
