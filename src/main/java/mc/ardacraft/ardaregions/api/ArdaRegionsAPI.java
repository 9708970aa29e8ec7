package mc.ardacraft.ardaregions.api;

import mc.ardacraft.ardaregions.api.event.ClientDiscoveryPopupEvent;
import mc.ardacraft.ardaregions.api.event.RegionCreatedEvent;
import mc.ardacraft.ardaregions.api.event.RegionDeletedEvent;
import mc.ardacraft.ardaregions.api.event.RegionDiscoveredEvent;
import mc.ardacraft.ardaregions.api.event.RegionUpdatedEvent;

import net.fabricmc.fabric.api.event.Event;

/**
 * Public API for ArdaRegions mod.
 * 
 * <p>This API allows other mods to:</p>
 * <ul>
 *   <li>Query region data (read-only)</li>
 *   <li>Check player discoveries</li>
 *   <li>Listen to region events</li>
 * </ul>
 * 
 * <p><b>Note:</b> This API is read-only and does not allow creation/modification
 * of regions.</p>
 * 
 * <h3>Usage Example:</h3>
 * <pre>
 * ArdaRegionsAPI api = ArdaRegionsAPI.getInstance();
 * 
 * // Query a region
 * api.getRegionAPI().getRegion("my_region").ifPresent(region -> {
 *     System.out.println("Region: " + region.getName());
 * });
 * 
 * // Listen to events
 * api.getRegionDiscoveredEvent().register((playerId, region) -> {
 *     System.out.println("Player discovered: " + region.getName());
 * });
 * </pre>
 */
public interface ArdaRegionsAPI {
    
    /**
     * Gets the singleton instance of the ArdaRegions API.
     * 
     * @return the API instance
     * @throws IllegalStateException if the API has not been initialized yet
     */
    static ArdaRegionsAPI getInstance() {
        // This is the object ArdaRegionsAPIImpl.initialize() created. Before that call it is null,
        // and callers get an exception here rather than a null.
        ArdaRegionsAPIImpl instance = ArdaRegionsAPIImpl.getInstance();
        if (instance == null) {
            throw new IllegalStateException(
                "ArdaRegions API has not been initialized. Ensure the mod is loaded."
            );
        }
        return instance;
    }
    
    /**
     * Gets the Region API for querying region data.
     * 
     * @return the Region API interface
     */
    IRegionAPI getRegionAPI();
    
    /**
     * Gets the Player Exploration API for checking player discoveries.
     * 
     * @return the Player Exploration API interface
     */
    IPlayerExplorationAPI getExplorationAPI();
    
    /**
     * Gets the event that is triggered when a player discovers a region.
     * 
     * @return the RegionDiscovered event
     */
    default Event<RegionDiscoveredEvent.RegionDiscoveredCallback> getRegionDiscoveredEvent() {
        // All event getters return static EVENT fields. Listeners registered through any reference
        // to this interface go into the same shared listener list.
        return RegionDiscoveredEvent.EVENT;
    }
    
    /**
     * Gets the event that is triggered when a new region is created.
     * 
     * @return the RegionCreated event
     */
    default Event<RegionCreatedEvent.RegionCreatedCallback> getRegionCreatedEvent() {
        return RegionCreatedEvent.EVENT;
    }
    
    /**
     * Gets the event that is triggered when a region is updated.
     * 
     * @return the RegionUpdated event
     */
    default Event<RegionUpdatedEvent.RegionUpdatedCallback> getRegionUpdatedEvent() {
        return RegionUpdatedEvent.EVENT;
    }
    
    /**
     * Gets the event that is triggered when a region is deleted.
     * 
     * @return the RegionDeleted event
     */
    default Event<RegionDeletedEvent.RegionDeletedCallback> getRegionDeletedEvent() {
        return RegionDeletedEvent.EVENT;
    }
    
    /**
     * Gets the event that is triggered when a discovery popup is requested on the client.
     * 
     * @return the ClientDiscoveryPopup event
     */
    default Event<ClientDiscoveryPopupEvent.ClientDiscoveryPopupCallback> getClientDiscoveryPopupEvent() {
        // This event is exposed here like the others. Nothing in this interface limits it to the
        // client side.
        return ClientDiscoveryPopupEvent.EVENT;
    }
}
