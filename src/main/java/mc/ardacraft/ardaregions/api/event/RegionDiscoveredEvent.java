package mc.ardacraft.ardaregions.api.event;

import java.util.UUID;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Fired on the server when a player discovers a region for the first time.
 */
public class RegionDiscoveredEvent {

    public static final Event<RegionDiscoveredCallback> EVENT = EventFactory.createArrayBacked(RegionDiscoveredCallback.class,
        listeners -> (playerId, regionId) -> {
            for (RegionDiscoveredCallback listener : listeners) {
                listener.onRegionDiscovered(playerId, regionId);
            }
        });

    @FunctionalInterface
    public interface RegionDiscoveredCallback {
        void onRegionDiscovered(UUID playerId, String regionId);
    }
}
