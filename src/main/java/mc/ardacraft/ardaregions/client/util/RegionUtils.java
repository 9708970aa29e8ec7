package mc.ardacraft.ardaregions.client.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mc.ardacraft.ardaregions.data.Region;

/**
 * Parent/child checks on the client's region map. Both walk parent ids upward and stop at a region
 * seen before, since the map may already hold a cycle.
 */
public class RegionUtils {
    /**
     * True if regionId lies below ancestorId, i.e. ancestorId is found among the parents of
     * regionId. A region is not its own descendant.
     */
    public static boolean isDescendant(String ancestorId, String regionId, Map<String, Region> regionMap) {
        Set<String> visited = new HashSet<>();
        Region region = regionMap.get(regionId);
        while (region != null && visited.add(region.getId())) {
            String parentId = region.getParentId();
            if (parentId == null || parentId.isEmpty()) {
                return false;
            }
            if (parentId.equals(ancestorId)) {
                return true;
            }
            region = regionMap.get(parentId);
        }
        return false;
    }

    /**
     * True if making proposedParentId the parent of regionId would close a loop: the parent is the
     * region itself or one of its descendants. regionId need not be in the map yet.
     */
    public static boolean wouldCreateCycle(String regionId, String proposedParentId, Map<String, Region> regionMap) {
        if (proposedParentId == null || proposedParentId.isEmpty()) {
            return false;
        }
        return proposedParentId.equals(regionId) || isDescendant(regionId, proposedParentId, regionMap);
    }
}
