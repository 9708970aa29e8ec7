/*
 * Each query takes the player's UUID. getDiscoveredRegions returns region ids, while
 * getDiscoveredRegionsAsObjects returns ApiRegion snapshots.
 */
package mc.ardacraft.ardaregions.api;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import mc.ardacraft.ardaregions.api.data.ApiRegion;

/**
 * Read-only queries over which regions each player has discovered.
 */
public interface IPlayerExplorationAPI {

    Set<String> getDiscoveredRegions(UUID playerId);

    boolean hasDiscovered(UUID playerId, String regionId);

    int getDiscoveryCount(UUID playerId);

    Collection<ApiRegion> getDiscoveredRegionsAsObjects(UUID playerId);
}
