package mc.ardacraft.ardaregions.data;

import java.util.Map;

/**
 * IRegionDataSource - Strategy pattern interface for region storage backends.
 * Enables switching between JSON file storage and database storage.
 */
public interface IRegionDataSource {
    
    /**
     * Load all regions from the storage backend.
     * 
     * @return Map of region ID to Region object
     */
    Map<String, Region> loadRegions();
    
    /**
     * Save all regions to the storage backend.
     * 
     * @param regions Map of region ID to Region object
     */
    void saveRegions(Map<String, Region> regions);
    
    /**
     * Get the storage backend name for identification.
     * 
     * @return Human-readable name of the storage backend
     */
    String getSourceName();
}
