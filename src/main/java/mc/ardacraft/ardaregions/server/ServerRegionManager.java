/*
 * Keeps an in-memory map of regions keyed by ID and a per-player cache of discovered region IDs.
 * Regions are loaded from the data source when the server starts, and cached discoveries are
 * written back when it stops. Create, update and delete validate the parent link and reject cycles
 * while holding regionsLock, then keep the parent's children list in step by swapping in a rebuilt
 * parent Region. After releasing the lock they save the whole map and fire the matching API event.
 * Discoveries are cached lazily per player, and two separate locks guard the two maps.
 */
package mc.ardacraft.ardaregions.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mc.ardacraft.ardaregions.api.ArdaRegionsAPIImpl;
import mc.ardacraft.ardaregions.api.data.ApiRegion;
import mc.ardacraft.ardaregions.api.event.RegionCreatedEvent;
import mc.ardacraft.ardaregions.api.event.RegionDeletedEvent;
import mc.ardacraft.ardaregions.api.event.RegionDiscoveredEvent;
import mc.ardacraft.ardaregions.api.event.RegionUpdatedEvent;
import mc.ardacraft.ardaregions.data.DatabaseManager;
import mc.ardacraft.ardaregions.data.DatabaseRegionDataSource;
import mc.ardacraft.ardaregions.data.IRegionDataSource;
import mc.ardacraft.ardaregions.data.PlayerDiscoveryDataSource;
import mc.ardacraft.ardaregions.data.Region;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

/**
 * Central manager for all region data.
 * Singleton pattern ensures single instance throughout server lifecycle.
 * Handles loading from and saving to database.
 */
public class ServerRegionManager {
    
    /**
     * Set once by the first initialize call and returned by getInstance from then on.
     */
    private static ServerRegionManager instance;
    
    /**
     * Both data sources are built once in the constructor and used for every read and write that
     * follows.
     */
    final private IRegionDataSource dataSource;
    final private PlayerDiscoveryDataSource discoveryDataSource;
    /**
     * Not final because loadRegions swaps in a whole new map instead of filling this one.
     */
    private Map<String, Region> regions; // Key: region ID, Value: region data
    
    /**
     * An absent key means the player's discoveries were never loaded here, while an empty set
     * means the player is known to have none.
     */
    private final Map<UUID, Set<String>> playerDiscoveries;
    
    /**
     * Stays null until the SERVER_STARTING callback runs.
     */
    private MinecraftServer server;
    private final Gson gson;
    
    /**
     * Guards every read and write of regions; Java monitors are reentrant, so the cycle checks can
     * take it again while a caller already holds it.
     */
    private final Object regionsLock = new Object();
    /**
     * Guards playerDiscoveries; addDiscoveredRegion nests regionsLock inside it, and no method
     * here nests them the other way.
     */
    private final Object discoveriesLock = new Object();
    
    private ServerRegionManager() {
        this.dataSource = new DatabaseRegionDataSource();
        this.discoveryDataSource = new PlayerDiscoveryDataSource();
        this.regions = new HashMap<>();
        this.playerDiscoveries = new HashMap<>();
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }
    
    /**
     * Only the first call builds the instance and registers the lifecycle callbacks, so repeated
     * calls do not register them twice.
     */
    public static void initialize() {
        if (instance == null) {
            instance = new ServerRegionManager();
            instance.registerLifecycleEvents();
        }
    }
    
    /**
     * Falls back to initialize, so the callbacks are registered even if no caller ever invoked
     * initialize directly.
     */
    public static ServerRegionManager getInstance() {
        if (instance == null) {
            initialize();
        }
        return instance;
    }
    
    private void registerLifecycleEvents() {
        // Load regions when server starts
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // Connects to the database before loadRegions reads from the data source, so the
            // regions map is empty until the server starts.
            this.server = server;
            
            // Initialize database connection
            DatabaseManager.getInstance(server);
            
            loadRegions();
        });
        
        // Full save on server shutdown
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Each shutdown step has its own try block, so a failure saving discoveries still lets
            // the database connection close afterwards.
            try {
                saveAllPlayerDiscoveries();
            } catch (Exception e) {
                System.err.println("[ArdaRegions] Error saving player discoveries during shutdown: " + e.getMessage());
            }
            
            try {
                // Close database connection
                DatabaseManager.getInstance().close();
            } catch (Exception e) {
                System.err.println("[ArdaRegions] Error closing database during shutdown: " + e.getMessage());
            }
        });
    }
    
    /**
     * Load all regions from database
     */
    public void loadRegions() {
        synchronized (regionsLock) {
            // Replaces the current map wholesale, so regions held in memory but absent from the
            // source are dropped.
            Map<String, Region> loadedRegions = dataSource.loadRegions();
            this.regions = loadedRegions;
        }
    }
    
    /**
     * Save all regions to database
     */
    public void saveRegions() {
        synchronized (regionsLock) {
            // Writes the entire map on every call; the create, update and delete methods call this
            // after leaving their own locked block.
            dataSource.saveRegions(this.regions);
        }
    }
    
    /**
     * Get all regions (copy)
     */
    public Map<String, Region> getAllRegions() {
        synchronized (regionsLock) {
            // Copies the map's entries but not the Region objects, so callers can add or remove
            // keys without touching the manager's map.
            return new HashMap<>(regions);
        }
    }
    
    /**
     * Get a specific region by ID
     */
    public Region getRegion(String id) {
        synchronized (regionsLock) {
            // Returns null when no region has that ID.
            return regions.get(id);
        }
    }

    
    /**
     * Load player discoveries from database
     */
    public Set<String> loadPlayerDiscoveries(UUID playerId) {
        // Check cache first
        synchronized (discoveriesLock) {
            if (playerDiscoveries.containsKey(playerId)) {
                // A cache hit returns a copy so callers cannot change the cached set.
                return new HashSet<>(playerDiscoveries.get(playerId));
            }
        }
        
        // Load from database
        Set<String> discoveries = discoveryDataSource.loadDiscoveries(playerId);
        synchronized (discoveriesLock) {
            playerDiscoveries.put(playerId, discoveries);
        }
        return new HashSet<>(discoveries);
    }
    
    /**
     * Save player discoveries to database
     * Automatically cleans up references to regions that have been deleted
     */
    public void savePlayerDiscoveries(UUID playerId) {
        // Players with no cache entry are skipped, because nothing was loaded or added for them.
        Set<String> discoveries = playerDiscoveries.get(playerId);
        if (discoveries == null) {
            return;
        }
        
        // Clean up discoveries that reference non-existent regions
        Set<String> validDiscoveries = new HashSet<>();
        synchronized (regionsLock) {
            // For example, cached {a, b} where b has since been deleted gives validDiscoveries
            // {a}, which is cached and then saved.
            for (String regionId : discoveries) {
                if (regions.containsKey(regionId)) {
                    validDiscoveries.add(regionId);
                }
            }
        }
        
        // Update the cache with cleaned discoveries
        if (!validDiscoveries.equals(discoveries)) {
            synchronized (discoveriesLock) {
                playerDiscoveries.put(playerId, validDiscoveries);
            }
        }
        
        // The filtered set is always written, even when nothing changed.
        discoveryDataSource.saveDiscoveries(playerId, validDiscoveries);
    }
    
    /**
     * Save all player discoveries (on shutdown)
     */
    private void saveAllPlayerDiscoveries() {
        // Covers only players present in the cache; each save may replace that player's value but
        // never adds or removes keys.
        for (UUID playerId : playerDiscoveries.keySet()) {
            savePlayerDiscoveries(playerId);
        }
    }
    
    /**
     * Add a discovered region for a player
     * @return true if this is a new discovery
     */
    public boolean addDiscoveredRegion(UUID playerId, String regionId) {
        synchronized (discoveriesLock) {
            Set<String> discoveries = playerDiscoveries.computeIfAbsent(playerId, k -> new HashSet<>());
            // Returns false for a region the player already has, before checking whether that
            // region still exists.
            if (discoveries.contains(regionId)) {
                return false; // Already discovered
            }
            
            // Verify region exists before allowing discovery
            synchronized (regionsLock) {
                if (!regions.containsKey(regionId)) {
                    return false; // Region doesn't exist
                }
            }
            
            // The ID is added only after both checks pass and while discoveriesLock is still held,
            // so two concurrent calls for the same region cannot both report it as new.
            discoveries.add(regionId);
        }
        
        // Save to database immediately
        discoveryDataSource.addDiscovery(playerId, regionId);
        
        // Fire event
        RegionDiscoveredEvent.EVENT.invoker().onRegionDiscovered(playerId, regionId);
        
        return true;
    }
    
    /**
     * Get all discovered regions for a player
     */
    public Set<String> getDiscoveredRegions(UUID playerId) {
        synchronized (discoveriesLock) {
            // An unknown player gets an empty set without any database lookup.
            return new HashSet<>(playerDiscoveries.getOrDefault(playerId, new HashSet<>()));
        }
    }

    /**
     * Check if a player has discovered a specific region
     */
    public boolean hasDiscovered(UUID playerId, String regionId) {
        synchronized (discoveriesLock) {
            // A cached player is answered from memory; otherwise the data source is asked, and its
            // answer is not cached.
            Set<String> discoveries = playerDiscoveries.get(playerId);
            if (discoveries != null) {
                return discoveries.contains(regionId);
            }
        }
        
        // If not in memory, load from database directly without caching
        return discoveryDataSource.hasDiscovered(playerId, regionId);
    }
    
    /**
     * Reset all discoveries for a player
     */
    public void resetPlayerDiscoveries(UUID playerId) {
        synchronized (discoveriesLock) {
            // Stores an empty set instead of removing the key, so later lookups use the emptied
            // cache rather than reloading.
            playerDiscoveries.put(playerId, new HashSet<>());
        }
        discoveryDataSource.resetDiscoveries(playerId);
    }
    
    /**
     * Create a new region
     */
    public boolean createRegion(Region region) {
        // Checks run in order (duplicate ID, missing parent, then cycle), and the first failure
        // logs and returns false without changing anything.
        synchronized (regionsLock) {
            // Check if region ID already exists
            if (regions.containsKey(region.getId())) {
                System.err.println("[ArdaRegions] Cannot create region - ID already exists: " + region.getId());
                return false;
            }
            
            // If parent ID is specified, check if parent exists
            if (region.getParentId() != null && !regions.containsKey(region.getParentId())) {
                System.err.println("[ArdaRegions] Cannot create region - parent does not exist: " + region.getParentId());
                return false;
            }
            
            // Check for circular references
            if (wouldCreateCycleForNewRegion(region)) {
                System.err.println("[ArdaRegions] Cannot create region - would create cycle: " + region.getId());
                return false;
            }
            
            // The new region's own children list is stored exactly as passed in.
            regions.put(region.getId(), region);
            
            // Update parent's children list
            if (region.getParentId() != null) {
                Region parent = regions.get(region.getParentId());
                if (parent != null) {
                    // Create new parent with updated children list
                    List<String> updatedChildrenIds = new ArrayList<>(parent.getChildrenIds());
                    if (!updatedChildrenIds.contains(region.getId())) {
                        updatedChildrenIds.add(region.getId());
                    }
                    
                    Region updatedParent = new Region(
                        parent.getId(),
                        parent.getName(),
                        parent.getPolygons(),
                        parent.getParentId(),
                        updatedChildrenIds,
                        parent.getMetadata()
                    );
                    regions.put(parent.getId(), updatedParent);
                }
            }
        }
        
        // Saving and the event happen after the lock is released, and the event fires only when
        // the region converts to a non-null ApiRegion.
        saveRegions();
        
        // Fire event
        ApiRegion apiRegion = 
            ArdaRegionsAPIImpl.toApiRegion(region);
        if (apiRegion != null) {
            RegionCreatedEvent.EVENT.invoker().onRegionCreated(apiRegion);
        }
        
        return true;
    }
    
    /**
     * Update an existing region
     */
    public boolean updateRegion(String id, Region updatedRegion) {
        // Captured inside the lock so the update event can report the region as it was before the
        // change.
        Region oldRegion;
        synchronized (regionsLock) {
            // Check if region exists
            if (!regions.containsKey(id)) {
                System.err.println("[ArdaRegions] Cannot update region - does not exist: " + id);
                return false;
            }
            
            // If parent ID is specified, check if parent exists
            if (updatedRegion.getParentId() != null && !regions.containsKey(updatedRegion.getParentId())) {
                System.err.println("[ArdaRegions] Cannot update region - parent does not exist: " + updatedRegion.getParentId());
                return false;
            }
            
            // Check for circular references
            if (wouldCreateCycle(updatedRegion)) {
                System.err.println("[ArdaRegions] Cannot update region - would create cycle: " + id);
                return false;
            }
            
            oldRegion = regions.get(id);
            String oldParentId = oldRegion.getParentId();
            String newParentId = updatedRegion.getParentId();
            
            // Update old parent's children list if parent changed
            if (oldParentId != null && !oldParentId.equals(newParentId)) {
                Region oldParent = regions.get(oldParentId);
                if (oldParent != null) {
                    List<String> updatedOldParentChildren = new ArrayList<>(oldParent.getChildrenIds());
                    updatedOldParentChildren.remove(id);
                    
                    Region updatedOldParent = new Region(
                        oldParent.getId(),
                        oldParent.getName(),
                        oldParent.getPolygons(),
                        oldParent.getParentId(),
                        updatedOldParentChildren,
                        oldParent.getMetadata()
                    );
                    regions.put(oldParentId, updatedOldParent);
                }
            }
            
            // Update new parent's children list
            if (newParentId != null && !newParentId.equals(oldParentId)) {
                Region newParent = regions.get(newParentId);
                if (newParent != null) {
                    List<String> updatedNewParentChildren = new ArrayList<>(newParent.getChildrenIds());
                    if (!updatedNewParentChildren.contains(id)) {
                        updatedNewParentChildren.add(id);
                    }
                    
                    Region updatedNewParent = new Region(
                        newParent.getId(),
                        newParent.getName(),
                        newParent.getPolygons(),
                        newParent.getParentId(),
                        updatedNewParentChildren,
                        newParent.getMetadata()
                    );
                    regions.put(newParentId, updatedNewParent);
                }
            }
            
            // Stored after the parent edits, with its own children list taken as given in
            // updatedRegion.
            regions.put(id, updatedRegion);
        }
        
        saveRegions();
        
        // Fire event
        ApiRegion oldApiRegion = 
            ArdaRegionsAPIImpl.toApiRegion(oldRegion);
        ApiRegion newApiRegion = 
            ArdaRegionsAPIImpl.toApiRegion(updatedRegion);
        // The old region may convert to null; the event fires only when the new one converts to a
        // non-null value.
        if (newApiRegion != null) {
            RegionUpdatedEvent.EVENT.invoker()
                .onRegionUpdated(oldApiRegion, newApiRegion);
        }
        
        return true;
    }
    
    /**
     * Delete a region
     */
    public boolean deleteRegion(String id) {
        synchronized (regionsLock) {
            // Check if region exists
            if (!regions.containsKey(id)) {
                System.err.println("[ArdaRegions] Cannot delete region - does not exist: " + id);
                return false;
            }
            
            // Check if region has children
            for (Region r : regions.values()) {
                if (id.equals(r.getParentId())) {
                    System.err.println("[ArdaRegions] Cannot delete region - has children: " + id);
                    return false;
                }
            }
            
            // Never null here, because containsKey was checked above under the same lock.
            Region removed = regions.remove(id);
            
            // The parent's children list drops the deleted region
            Region parent = removed.getParentId() != null ? regions.get(removed.getParentId()) : null;
            if (parent != null) {
                List<String> remainingChildrenIds = new ArrayList<>(parent.getChildrenIds());
                remainingChildrenIds.remove(id);
                regions.put(parent.getId(), new Region(parent.getId(), parent.getName(), parent.getPolygons(),
                    parent.getParentId(), remainingChildrenIds, parent.getMetadata()));
            }
        }
        
        // Player discoveries that name this ID are not removed here; savePlayerDiscoveries filters
        // them out the next time it runs for each player.
        saveRegions();
        
        // Fire event
        RegionDeletedEvent.EVENT.invoker().onRegionDeleted(id);
        
        return true;
    }
    
    /**
     * Check if updating a region would create a circular reference
     */
    private boolean wouldCreateCycle(Region updatedRegion) {
        // Walks up from the proposed parent through each parentId; a root region needs no walk.
        synchronized (regionsLock) {
            if (updatedRegion.getParentId() == null) {
                return false;
            }
            
            Set<String> visited = new HashSet<>();
            String currentId = updatedRegion.getParentId();
            
            while (currentId != null) {
                if (currentId.equals(updatedRegion.getId())) {
                    return true; // Cycle detected
                }
                // A repeat of any ancestor ID means the chain already loops without reaching this
                // region; treating it as a cycle stops the walk from running forever.
                if (visited.contains(currentId)) {
                    return true; // Already visited
                }
                visited.add(currentId);
                
                Region parent = regions.get(currentId);
                // The walk ends at a region with no parent or at a parent ID that names no stored
                // region.
                currentId = (parent != null) ? parent.getParentId() : null;
            }
            
            return false;
        }
    }
    
    /**
     * Check if creating a new region would create a circular reference
     */
    private boolean wouldCreateCycleForNewRegion(Region newRegion) {
        // Performs the same upward walk as wouldCreateCycle, starting from the new region's parent
        // and stopping at a root, a missing parent or a repeated ID.
        synchronized (regionsLock) {
            if (newRegion.getParentId() == null) {
                return false;
            }
            
            Set<String> visited = new HashSet<>();
            String currentId = newRegion.getParentId();
            
            while (currentId != null) {
                if (currentId.equals(newRegion.getId())) {
                    return true; // Cycle detected
                }
                if (visited.contains(currentId)) {
                    return true; // Already visited
                }
                visited.add(currentId);
                
                Region parent = regions.get(currentId);
                currentId = (parent != null) ? parent.getParentId() : null;
            }
            
            return false;
        }
    }
}
