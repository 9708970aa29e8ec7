package mc.ardacraft.ardaregions.api.event;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * For the client's discovery popup: the region id, its name and its description. Uses no client-only types, so it loads on a server too.
 */
public class ClientDiscoveryPopupEvent {

    public static final Event<ClientDiscoveryPopupCallback> EVENT = EventFactory.createArrayBacked(ClientDiscoveryPopupCallback.class,
        listeners -> (regionId, regionName, description) -> {
            for (ClientDiscoveryPopupCallback listener : listeners) {
                listener.onDiscoveryPopup(regionId, regionName, description);
            }
        });

    @FunctionalInterface
    public interface ClientDiscoveryPopupCallback {
        void onDiscoveryPopup(String regionId, String regionName, String description);
    }
}
