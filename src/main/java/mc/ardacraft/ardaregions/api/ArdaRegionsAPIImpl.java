/*
 * Serves the public read-only API by wrapping ServerRegionManager and turning its internal Region
 * and Polygon objects into ApiRegion, ApiPolygon and ApiPoint2D values. initialize must run before
 * any use; until then getInstance returns null, which ArdaRegionsAPI.getInstance turns into an
 * IllegalStateException. The two nested implementations hold no state of their own and ask
 * ServerRegionManager.getInstance() on every call, so each answer reflects the manager's data at
 * that moment. Every region query converts through toApiRegion, and null arguments give an empty
 * result, false or zero instead of an exception.
 */
package mc.ardacraft.ardaregions.api;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import mc.ardacraft.ardaregions.api.data.ApiPoint2D;
import mc.ardacraft.ardaregions.api.data.ApiPolygon;
import mc.ardacraft.ardaregions.api.data.ApiRegion;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.math.PolygonUtils;
import mc.ardacraft.ardaregions.server.ServerRegionManager;

/**
 * Implementation of the ArdaRegions public API.
 * 
 * <p>This class should not be instantiated directly. Use
 * {@link ArdaRegionsAPI#getInstance()} instead.</p>
 */
public class ArdaRegionsAPIImpl implements ArdaRegionsAPI {
    
    /**
     * Null until initialize runs; ArdaRegionsAPI.getInstance checks for that null and throws.
     */
    private static ArdaRegionsAPIImpl instance;
    
    private final IRegionAPI regionAPI;
    private final IPlayerExplorationAPI explorationAPI;
    
    /**
     * Private so the only instance comes from initialize; both sub-APIs are built once here and
     * shared by every caller.
     */
    private ArdaRegionsAPIImpl() {
        this.regionAPI = new RegionAPIImpl();
        this.explorationAPI = new PlayerExplorationAPIImpl();
    }
    
    /**
     * Gets the singleton instance of the API implementation.
     * 
     * @return the API implementation instance
     */
    public static ArdaRegionsAPIImpl getInstance() {
        // Returns null before initialize, unlike the interface's getInstance, which throws in that
        // case.
        return instance;
    }
    
    /**
     * Initializes the API. Should be called during mod initialization.
     */
    public static void initialize() {
        // Repeated calls keep the first instance, so handlers registered against it stay valid.
        if (instance == null) {
            instance = new ArdaRegionsAPIImpl();
        }
    }
    
    @Override
    public IRegionAPI getRegionAPI() {
        return regionAPI;
    }
    
    @Override
    public IPlayerExplorationAPI getExplorationAPI() {
        return explorationAPI;
    }
    
    /**
     * Converts an internal Region to an ApiRegion.
     * 
     * @param region the internal region
     * @return the API region, or null if input is null
     */
    public static ApiRegion toApiRegion(Region region) {
        // Null in gives null out; the callers below only pass regions they have already checked
        // for null.
        if (region == null) {
            return null;
        }
        
        // Polygons are converted one by one, so the API list keeps the same order as
        // region.getPolygons().
        List<ApiPolygon> apiPolygons = region.getPolygons().stream()
            .map(ArdaRegionsAPIImpl::toApiPolygon)
            .collect(Collectors.toList());
        
        return new ApiRegion(
            region.getId(),
            region.getName(),
            apiPolygons,
            region.getParentId(),
            region.getChildrenIds(),
            region.getMetadata()
        );
    }
    
    /**
     * Converts an internal Polygon to an ApiPolygon.
     * 
     * @param polygon the internal polygon
     * @return the API polygon, or null if input is null
     */
    private static ApiPolygon toApiPolygon(Polygon polygon) {
        if (polygon == null) {
            return null;
        }
        
        // Only x and z of each vertex are kept; the vertical extent travels separately as the
        // polygon's minY and maxY.
        List<ApiPoint2D> apiVertices = polygon.getVertices().stream()
            .map(p -> new ApiPoint2D(p.x, p.z))
            .collect(Collectors.toList());
        
        return new ApiPolygon(
            apiVertices,
            polygon.getMinY(),
            polygon.getMaxY(),
            polygon.getWorld()
        );
    }
    
    // ===== Region API Implementation =====
    
    private static class RegionAPIImpl implements IRegionAPI {
        
        /**
         * Fetched on every call rather than stored, so a query always reads the manager's current
         * data.
         */
        private ServerRegionManager getManager() {
            return ServerRegionManager.getInstance();
        }
        
        @Override
        public Optional<ApiRegion> getRegion(String regionId) {
            if (regionId == null) {
                return Optional.empty();
            }
            
            Region region = getManager().getRegion(regionId);
            // toApiRegion cannot return null here because region was checked first.
            return region != null ? Optional.of(toApiRegion(region)) : Optional.empty();
        }
        
        @Override
        public Collection<ApiRegion> getAllRegions() {
            // Builds a fresh unmodifiable snapshot on each call, converting every region, so the
            // result does not follow later changes in the manager.
            return getManager().getAllRegions().values().stream()
                .map(ArdaRegionsAPIImpl::toApiRegion)
                .collect(Collectors.toUnmodifiableList());
        }
        
        @Override
        public Collection<ApiRegion> getRegionsByWorld(String worldId) {
            if (worldId == null) {
                return Collections.emptyList();
            }
            
            // Both the argument and each polygon's world are normalized before comparing, so
            // different spellings of one world match. A region is kept if any of its polygons lies
            // in that world: a region with polygons in two worlds shows up in queries for either
            // world, once each time.
            String normalizedWorld = PolygonUtils.normalizeWorldName(worldId);
            return getManager().getAllRegions().values().stream()
                .filter(region -> region.getPolygons().stream()
                    .anyMatch(polygon -> PolygonUtils.normalizeWorldName(polygon.getWorld())
                        .equals(normalizedWorld)))
                .map(ArdaRegionsAPIImpl::toApiRegion)
                .collect(Collectors.toUnmodifiableList());
        }
        
        @Override
        public Collection<ApiRegion> getChildRegions(String parentId) {
            if (parentId == null) {
                return Collections.emptyList();
            }
            
            Region parent = getManager().getRegion(parentId);
            if (parent == null) {
                return Collections.emptyList();
            }
            
            Map<String, Region> allRegions = getManager().getAllRegions();
            // Children follow the order of getChildrenIds; ids with no region in the map are
            // dropped silently.
            return parent.getChildrenIds().stream()
                .map(allRegions::get)
                .filter(Objects::nonNull)
                .map(ArdaRegionsAPIImpl::toApiRegion)
                .collect(Collectors.toUnmodifiableList());
        }
        
        @Override
        public Optional<ApiRegion> getParentRegion(String regionId) {
            if (regionId == null) {
                return Optional.empty();
            }
            
            Region region = getManager().getRegion(regionId);
            // An unknown id or a region with no parent gives empty; a parent id that no longer
            // resolves also gives empty below.
            if (region == null || region.getParentId() == null) {
                return Optional.empty();
            }
            
            Region parent = getManager().getRegion(region.getParentId());
            return parent != null ? Optional.of(toApiRegion(parent)) : Optional.empty();
        }
        
        @Override
        public boolean regionExists(String regionId) {
            if (regionId == null) {
                return false;
            }
            return getManager().getRegion(regionId) != null;
        }
        
        @Override
        public boolean isPointInRegion(String regionId, double x, double z, int y, String world) {
            // A null world is rejected here, before any geometry test runs.
            if (regionId == null || world == null) {
                return false;
            }
            
            Region region = getManager().getRegion(regionId);
            if (region == null) {
                return false;
            }
            
            // PolygonUtils takes the coordinates as x, y, z, while this method receives them as x,
            // z, y.
            return PolygonUtils.isPlayerInRegion(x, y, z, world, region);
        }
    }
    
    // ===== Player Exploration API Implementation =====
    
    private static class PlayerExplorationAPIImpl implements IPlayerExplorationAPI {
        
        private ServerRegionManager getManager() {
            return ServerRegionManager.getInstance();
        }
        
        @Override
        public Set<String> getDiscoveredRegions(UUID playerId) {
            if (playerId == null) {
                return Collections.emptySet();
            }
            
            Set<String> discoveries = getManager().getDiscoveredRegions(playerId);
            // Copied into a new set and wrapped, so callers can neither change the manager's set
            // nor see its later changes.
            return Collections.unmodifiableSet(new HashSet<>(discoveries));
        }
        
        @Override
        public boolean hasDiscovered(UUID playerId, String regionId) {
            if (playerId == null || regionId == null) {
                return false;
            }
            
            return getManager().hasDiscovered(playerId, regionId);
        }
        
        @Override
        public int getDiscoveryCount(UUID playerId) {
            if (playerId == null) {
                return 0;
            }
            
            // Counts stored ids, including ids whose region no longer exists. With three
            // discovered ids and one deleted region this returns 3, while
            // getDiscoveredRegionsAsObjects returns 2 objects.
            return getManager().getDiscoveredRegions(playerId).size();
        }
        
        @Override
        public Collection<ApiRegion> getDiscoveredRegionsAsObjects(UUID playerId) {
            if (playerId == null) {
                return Collections.emptyList();
            }
            
            Set<String> discoveredIds = getManager().getDiscoveredRegions(playerId);
            Map<String, Region> allRegions = getManager().getAllRegions();
            
            // Ids are resolved against the same map snapshot; missing regions are filtered out
            // rather than returned as null.
            return discoveredIds.stream()
                .map(allRegions::get)
                .filter(Objects::nonNull)
                .map(ArdaRegionsAPIImpl::toApiRegion)
                .collect(Collectors.toUnmodifiableList());
        }
    }
}
