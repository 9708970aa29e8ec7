package mc.ardacraft.ardaregions.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mc.ardacraft.ardaregions.client.network.ClientNetworkHandler;
import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.math.PolygonUtils;

import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Client-side region lookup. It holds a copy of the synced regions and discoveries and throttles
 * position checks. It shows a popup and notifies the server when the player enters an undiscovered
 * region.
 */
public class ClientRegionManager {
    /**
     * Returns the live map, not a copy. syncRegionData clears and refills it.
     */
    public Map<Region, double[]> getRegionBoundsCache() {
        return regionBoundsCache;
    }
    private final class_310 client = class_310.method_1551();
    
    // All regions indexed by ID
    private Map<String, Region> regions = new HashMap<>();
    
    // Set of discovered region IDs
    private Set<String> discoveredRegions = new HashSet<>();
    
    // Region bounds cache for fast lookup
    private Map<Region, double[]> regionBoundsCache = new HashMap<>(); // [minX, maxX, minZ, maxZ]
    
    // Regions indexed by world
    private Map<String, List<Region>> regionsByWorld = new HashMap<>();
    
    // Current region chain and deepest region
    private List<Region> currentRegionChain = new ArrayList<>();
    private Region currentDeepestRegion = null;
    
    // Last known position
    private class_2338 lastCheckedPos = null;
    
    // Tick counter for periodic updates
    private int tickCounter = 0;
    /**
     * At 20 ticks per second this means at most two checks per second. Entering a region can
     * therefore be noticed up to 10 ticks late.
     */
    private static final int UPDATE_INTERVAL_TICKS = 10; // Check every 10 ticks (0.5 seconds)
    
    // Current notification
    private DiscoveryNotification currentNotification;
    
    public void tick() {
        class_746 player = client.field_1724;
        // Until regions are synced nothing happens, and tickCounter does not advance either.
        if (player == null || regions.isEmpty()) {
            return;
        }
        
        // Only update every N ticks to avoid performance issues
        tickCounter++;
        if (tickCounter < UPDATE_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;
        
        // Movement is compared per block. Moving within one block skips the recheck, even though
        // checkPlayerRegion uses exact x and z.
        class_2338 currentPos = player.method_24515();
        
        // Check if position changed
        if (lastCheckedPos != null && lastCheckedPos.equals(currentPos)) {
            return; // No movement, skip update
        }
        
        lastCheckedPos = currentPos;
        
        // Find player's region(s)
        checkPlayerRegion(player);
    }
    
    private void checkPlayerRegion(class_746 player) {
        double x = player.method_23317();
        int y = player.method_31478(); // Block Y position
        double z = player.method_23321();
        String world = player.method_37908().method_27983().method_29177().toString();
        // Normalized to match the regionsByWorld keys built in syncRegionData. The raw world
        // string is still what goes to isPlayerInRegion.
        String normalizedWorld = PolygonUtils.normalizeWorldName(world);
        
        // Get regions for this world
        List<Region> worldRegions = regionsByWorld.getOrDefault(normalizedWorld, Collections.emptyList());
        
        // Filter regions by bounding box
        List<Region> candidateRegions = new ArrayList<>();
        for (Region region : worldRegions) {
            // bounds is [minX, maxX, minZ, maxZ]. syncRegionData stores no entry when bounds are
            // null, so such a region is never a candidate.
            double[] bounds = regionBoundsCache.get(region);
            if (bounds != null && isPointInBounds(x, z, bounds)) {
                candidateRegions.add(region);
            }
        }
        
        // Check which regions actually contain point
        List<Region> containingRegions = new ArrayList<>();
        for (Region region : candidateRegions) {
            // The bounding box only rules regions out. The polygon test, which also takes y into
            // account, decides containment.
            if (PolygonUtils.isPlayerInRegion(x, y, z, world, region)) {
                containingRegions.add(region);
            }
        }
        
        // Build hierarchy chain
        List<Region> newChain = PolygonUtils.buildHierarchyChain(containingRegions, regions);
        // The last element of the chain is treated as the deepest region.
        Region newDeepest = newChain.isEmpty() ? null : newChain.get(newChain.size() - 1);
        
        // Check if deepest region changed
        if (hasRegionChanged(newDeepest)) {
            onRegionChanged(newDeepest, newChain);
        }
        
        // Stored even when unchanged, so the chain tracks entering or leaving enclosing regions
        // while the deepest one stays the same.
        currentDeepestRegion = newDeepest;
        currentRegionChain = newChain;
    }
    
    private boolean isPointInBounds(double x, double z, double[] bounds) {
        if (bounds == null) return false;
        return x >= bounds[0] && x <= bounds[1] && z >= bounds[2] && z <= bounds[3];
    }
    
    private boolean hasRegionChanged(Region newDeepest) {
        if (currentDeepestRegion == null && newDeepest == null) {
            return false;
        }
        if (currentDeepestRegion == null || newDeepest == null) {
            return true;
        }
        // Compared by id, so a different Region object with the same id does not count as a
        // change.
        return !currentDeepestRegion.getId().equals(newDeepest.getId());
    }
    
    private void onRegionChanged(Region newDeepest, List<Region> newChain) {
        // Leaving every region shows no popup and sends nothing to the server.
        if (newDeepest == null) {
            return; // No region to show
        }
        
        // Find the deepest discoverable region that hasn't been discovered yet
        Region discoverableRegion = null;
        // Walks from the deepest region outward and stops at the first undiscovered region whose
        // "discoverable" metadata is not false. Missing or non-Boolean metadata counts as
        // discoverable. Example: chain [A, B, C] with only C discovered gives a popup for B.
        for (int i = newChain.size() - 1; i >= 0; i--) {
            Region region = newChain.get(i);
            if (!discoveredRegions.contains(region.getId())) {
                Object discoverableObj = region.getMetadata("discoverable");
                boolean isDiscoverable = discoverableObj instanceof Boolean ? (Boolean) discoverableObj : true;
                if (isDiscoverable) {
                    discoverableRegion = region;
                    break;
                }
            }
        }
        
        // Show popup for discoverable region if found
        if (discoverableRegion != null) {
            onRegionDiscovered(discoverableRegion);
        }
    }
    
    /**
     * discoveredRegions is not updated here. Re-entering the same region fires again until the
     * server's set arrives through updateDiscoveredRegions.
     */
    private void onRegionDiscovered(Region region) {
        String description = region.getDescription();
        currentNotification = new DiscoveryNotification(
            region.getId(),
            region.getName(),
            description
        );
        
        // Send to server
        ClientNetworkHandler.sendDiscoveryNotification(region.getId(), System.currentTimeMillis());
    }
    
    public void syncRegionData(Map<String, Region> regions, Set<String> discoveredRegions) {
        // The incoming map and set are copied, so later changes by the caller do not reach this
        // manager.
        this.regions = new HashMap<>(regions);
        this.discoveredRegions = new HashSet<>(discoveredRegions);
        
        // Clear and rebuild cache
        regionBoundsCache.clear();
        regionsByWorld.clear();
        
        for (Region region : regions.values()) {
            // Cache bounds
            double[] bounds = PolygonUtils.computeRegionBounds(region);
            if (bounds != null) {
                regionBoundsCache.put(region, bounds);
            }
            
            // Index by world
            for (Polygon polygon : region.getPolygons()) {
                String world = PolygonUtils.normalizeWorldName(polygon.getWorld());
                // A region with several polygons in one world is added once per polygon. The loop
                // below removes the repeats.
                regionsByWorld.computeIfAbsent(world, k -> new ArrayList<>()).add(region);
            }
        }
        
        // Remove duplicates from regionsByWorld
        for (List<Region> worldRegions : regionsByWorld.values()) {
            // LinkedHashSet drops repeats but keeps the order in which regions were first seen.
            Set<Region> unique = new LinkedHashSet<>(worldRegions);
            worldRegions.clear();
            worldRegions.addAll(unique);
        }
        
        // Reset state
        currentRegionChain = new ArrayList<>();
        currentDeepestRegion = null;
        // With the deepest region null and the position cleared, the next check treats any region
        // the player is in as newly entered, even without movement.
        lastCheckedPos = null;
        
        // Refresh map screen if open
        client.execute(() -> {
            // Runs through client.execute.
            RegionMapScreen.refreshCurrentScreen();
        });
    }
    
    public void updateDiscoveredRegions(Set<String> discoveredRegions) {
        // Only a change from non-empty to empty counts as a reset. A smaller but non-empty set
        // does not.
        boolean wasReset = this.discoveredRegions.size() > 0 && discoveredRegions.isEmpty();
        this.discoveredRegions = new HashSet<>(discoveredRegions);
        
        // If discoveries were reset, clear current region display immediately
        if (wasReset) {
            currentRegionChain = new ArrayList<>();
            currentDeepestRegion = null;
            // Force an immediate update check by resetting the update counter
            lastCheckedPos = null;
            // The next tick increments to 11, which passes the >= 10 check, so that tick checks
            // right away.
            tickCounter = UPDATE_INTERVAL_TICKS; // Force update on next tick
            if (client.field_1724 != null) {
                // currentDeepestRegion was just set to null, so a player standing in a region gets
                // the popup again for that now-undiscovered region.
                checkPlayerRegion(client.field_1724); // Immediate check
            }
        }
    }
    
    public List<Region> getCurrentRegionChain() {
        return new ArrayList<>(currentRegionChain);
    }
    
    public Region getCurrentDeepestRegion() {
        return currentDeepestRegion;
    }
    
    public boolean isRegionDiscovered(String regionId) {
        return discoveredRegions.contains(regionId);
    }
    
    public DiscoveryNotification getCurrentNotification() {
        // Expired notifications are cleared lazily, when read here.
        if (currentNotification != null && currentNotification.isExpired()) {
            currentNotification = null;
        }
        return currentNotification;
    }
    
    public void clearNotification() {
        currentNotification = null;
    }
    
    /**
     * Gets all regions.
     * 
     * @return Collection of all regions
     */
    public Collection<Region> getAllRegions() {
        // A live view of the current map's values, unlike getRegionsMap. After syncRegionData
        // replaces the map, an old view keeps showing the old regions.
        return regions.values();
    }
    
    /**
     * Gets all regions as a Map (regionId -> Region).
     * 
     * @return Map of region IDs to Region objects
     */
    public Map<String, Region> getRegionsMap() {
        return new HashMap<>(regions);
    }
    
    public static class DiscoveryNotification {
        public final String regionId;
        public final String regionName;
        public final String description;
        public final long timestamp;
        /**
         * Total lifetime in milliseconds, including the 500 ms fade-in and the 500 ms fade-out.
         */
        private static final long DISPLAY_DURATION = 5000; // 5 seconds
        
        public DiscoveryNotification(String regionId, String regionName, String description) {
            this.regionId = regionId;
            this.regionName = regionName;
            // A null description is stored as an empty string, so readers never get null.
            this.description = description != null ? description : "";
            this.timestamp = System.currentTimeMillis();
        }
        
        public boolean isExpired() {
            return System.currentTimeMillis() - timestamp > DISPLAY_DURATION;
        }
        
        /**
         * Examples: 250 ms gives 0.5, 1000 ms gives 1.0, 4750 ms gives 0.5, and 5000 ms or more
         * gives 0.
         */
        public float getAlpha() {
            long elapsed = System.currentTimeMillis() - timestamp;
            if (elapsed < 500) {
                return elapsed / 500.0f; // Fade in (0.5s)
            } else if (elapsed < DISPLAY_DURATION - 500) {
                return 1.0f; // Full opacity
            } else if (elapsed < DISPLAY_DURATION) {
                float fadeOut = (DISPLAY_DURATION - elapsed) / 500.0f;
                return Math.max(0.0f, fadeOut); // Fade out (0.5s), clamped to prevent negative alpha
            } else {
                // Past expiration time
                return 0.0f;
            }
        }
    }
}
