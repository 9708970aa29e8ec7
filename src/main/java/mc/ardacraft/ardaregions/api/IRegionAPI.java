package mc.ardacraft.ardaregions.api;

import java.util.Collection;
import java.util.Optional;

import mc.ardacraft.ardaregions.api.data.ApiRegion;

/**
 * Read-only queries over the server's regions.
 */
public interface IRegionAPI {

    Optional<ApiRegion> getRegion(String regionId);

    Collection<ApiRegion> getAllRegions();

    /**
     * Regions with at least one polygon in the given world, e.g. "minecraft:overworld".
     */
    Collection<ApiRegion> getRegionsByWorld(String worldId);

    Collection<ApiRegion> getChildRegions(String parentId);

    Optional<ApiRegion> getParentRegion(String regionId);

    boolean regionExists(String regionId);

    /**
     * Note the argument order: x, z, then y.
     */
    boolean isPointInRegion(String regionId, double x, double z, int y, String world);
}
