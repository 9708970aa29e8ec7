package mc.ardacraft.ardaregions.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;

/**
 * Static geometry helpers that work on the XZ plane. Y is only tested against each polygon's
 * integer Y bounds, never by the polygon test.
 */
public class PolygonUtils
{

    /**
     * Check if a 2D point is inside a polygon using ray-casting algorithm
     * Works on XZ plane (ignores Y coordinate)
     *
     * @param point The point to check (x, z)
     * @param polygon The polygon to check against
     * @return true if point is inside, false otherwise
     */
    public static boolean isPointInPolygon(Point2D point, Polygon polygon)
    {
        List<Point2D> vertices = polygon.getVertices();
        int n = vertices.size();

        // Fewer than three vertices enclose no area, so such a polygon never contains any point.
        if (n < 3) return false;

        int intersections = 0;

        for (int i = 0; i < n; i++)
        {
            Point2D p1 = vertices.get(i);
            // The modulo wraps the last vertex back to the first, which closes the polygon without
            // a repeated first vertex in the list.
            Point2D p2 = vertices.get((i + 1) % n);

            // Check if ray from point crosses this edge
            // Using standard ray-casting: cast horizontal ray to the right (+x direction)
            if (rayIntersectsSegment(point, p1, p2))
            {
                intersections++;
            }
        }

        // Odd number of intersections means point is inside
        return (intersections % 2) == 1;
    }

    /**
     * Check if a horizontal ray from point going right (+x direction) intersects segment [p1, p2]
     */
    private static boolean rayIntersectsSegment(Point2D point, Point2D segStart, Point2D segEnd)
    {
        // Ensure segStart.z <= segEnd.z for consistent ray-casting
        if (segStart.z > segEnd.z)
        {
            // With the lower end first, the half-open test below counts a shared vertex only on
            // the edge that starts there. A peak vertex counts 0 times, a valley twice, and a
            // pass-through vertex once, so the parity stays correct.
            Point2D temp = segStart;
            segStart = segEnd;
            segEnd = temp;
        }

        double rayZ = point.z;

        // Check if ray's z-coordinate is within segment's z-range
        // Note: the half-open range avoids double-counting at vertices
        if (rayZ < segStart.z || rayZ >= segEnd.z)
        {
            return false;
        }

        // Compute x-coordinate where ray intersects the segment
        // Using linear interpolation
        double segDeltaX = segEnd.x - segStart.x;
        double segDeltaZ = segEnd.z - segStart.z;

        // Avoid division by zero for horizontal edges
        if (Math.abs(segDeltaZ) < 1e-10) return false;

        // t lies in [0, 1). For example, with edge (0,0)-(10,4) and rayZ = 1, t = 0.25 and
        // intersectionX = 2.5.
        double t = (rayZ - segStart.z) / segDeltaZ;
        double intersectionX = segStart.x + t * segDeltaX;

        // Check if intersection is to the right of point
        return point.x < intersectionX;
    }

    /**
     * Check if a player position (x, y, z, world) is inside a specific region
     *
     * @param x Player X coordinate
     * @param y Player Y coordinate
     * @param z Player Z coordinate
     * @param world Player world name
     * @param region Region to check
     * @return true if player is inside any polygon of the region
     */
    public static boolean isPlayerInRegion(double x, int y, double z, String world, Region region)
    {
        // Point2D takes (x, z), so the player's z fills the second slot.
        Point2D point = new Point2D(x, z);
        String normalizedWorld = normalizeWorldName(world);

        for (Polygon polygon : region.getPolygons())
        {
            // Normalize polygon world name before comparison
            String polygonWorld = normalizeWorldName(polygon.getWorld());
            // Both names are normalized, so a prefixed and an unprefixed name that reduce to the
            // same string match.
            if (!polygonWorld.equals(normalizedWorld)) continue;

            // Check Y range first (cheaper check)
            if (!polygon.isWithinYBounds(y)) continue;

            // Check if point is inside polygon
            if (isPointInPolygon(point, polygon))
            {
                // Returns at the first matching polygon, so overlapping polygons of one region
                // count once.
                return true;
            }
        }

        return false;
    }

    /**
     * Compute 2D bounding box for a polygon (min/max x and z)
     * @param polygon The polygon
     * @return Array [minX, maxX, minZ, maxZ] or null if polygon has no vertices
     */
    private static double[] computePolygonBounds(Polygon polygon)
    {
        List<Point2D> vertices = polygon.getVertices();
        if (vertices.isEmpty()) return null;
        
        // Seeded from the first vertex; the loop revisits it harmlessly.
        double minX = vertices.get(0).x;
        double maxX = vertices.get(0).x;
        double minZ = vertices.get(0).z;
        double maxZ = vertices.get(0).z;
        
        for (Point2D vertex : vertices)
        {
            if (vertex.x < minX) minX = vertex.x;
            if (vertex.x > maxX) maxX = vertex.x;
            if (vertex.z < minZ) minZ = vertex.z;
            if (vertex.z > maxZ) maxZ = vertex.z;
        }
        
        return new double[]{minX, maxX, minZ, maxZ};
    }
    
    /**
     * Compute 2D bounding box for a region (union of all polygon bounds)
     * @param region The region
     * @return Array [minX, maxX, minZ, maxZ] or null if region has no polygons
     */
    public static double[] computeRegionBounds(Region region)
    {
        List<Polygon> polygons = region.getPolygons();
        if (polygons.isEmpty()) return null;
        
        // Any finite bound replaces these infinities.
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        
        for (Polygon polygon : polygons)
        {
            double[] bounds = computePolygonBounds(polygon);
            if (bounds != null)
            {
                if (bounds[0] < minX) minX = bounds[0];
                if (bounds[1] > maxX) maxX = bounds[1];
                if (bounds[2] < minZ) minZ = bounds[2];
                if (bounds[3] > maxZ) maxZ = bounds[3];
            }
        }
        
        // Still infinite only when every polygon had no vertices.
        if (minX == Double.POSITIVE_INFINITY) return null; // No valid polygons
        return new double[]{minX, maxX, minZ, maxZ};
    }
    
    /**
     * Check if a point is within a 2D bounding box
     */
    private static boolean isPointInBounds(double x, double z, double[] bounds)
    {
        if (bounds == null) return false;
        // Inclusive on all four sides, so a point exactly on the box edge stays a candidate.
        return x >= bounds[0] && x <= bounds[1] && z >= bounds[2] && z <= bounds[3];
    }
    
    /**
     * Check if a player position is inside any of the given regions
     * Uses 2D bounding box optimization for performance
     *
     * @param x Player X coordinate
     * @param y Player Y coordinate
     * @param z Player Z coordinate
     * @param world Player world name
     * @param regions Collection of regions to check
     * @return List of regions that contain the player (may be empty)
     */
    public static List<Region> findContainingRegions(
            double x, int y, double z, String world,
            Collection<Region> regions)
    {
        List<Region> containingRegions = new ArrayList<>();
        String normalizedWorld = normalizeWorldName(world);
        
        // Step 1: Compute 2D bounding boxes for all regions
        Map<Region, double[]> regionBounds = new HashMap<>();
        for (Region region : regions)
        {
            // The box spans polygons of every world, so it is only a loose prefilter. Regions
            // without any vertex get no entry and are skipped below.
            double[] bounds = computeRegionBounds(region);
            if (bounds != null) regionBounds.put(region, bounds);
        }
        
        // Step 2: For each region, first check world and 2D bounds
        List<Region> candidateRegions = new ArrayList<>();
        for (Region region : regions)
        {
            // Quick world check (any polygon in the player's world)
            boolean hasMatchingWorld = false;
            for (Polygon polygon : region.getPolygons())
            {
                if (normalizeWorldName(polygon.getWorld()).equals(normalizedWorld))
                {
                    hasMatchingWorld = true;
                    break;
                }
            }
            if (!hasMatchingWorld) continue;
            
            // Check if player XZ is within region's 2D bounds
            double[] bounds = regionBounds.get(region);
            if (bounds == null || !isPointInBounds(x, z, bounds)) continue;
            
            candidateRegions.add(region);
        }
        
        // Step 3: Only check full point-in-polygon for candidate regions
        for (Region region : candidateRegions)
        {
            // Passes the raw world name; isPlayerInRegion normalizes it and rechecks world and Y
            // per polygon.
            if (isPlayerInRegion(x, y, z, world, region))
            {
                containingRegions.add(region);
            }
        }

        return containingRegions;
    }
    
    /**
     * Build R(p) chain: order regions from lowest to highest level (parent to child)
     * R(p) = {r_i, ..., r_n} where r_i is the lowest level region and r_n is the deepest child
     * 
     * @param containingRegions List of regions that contain the point
     * @param allRegions Map of all regions by ID
     * @return Ordered list [lowest_level_region, ..., deepest_child_region]
     */
    public static List<Region> buildHierarchyChain(
            List<Region> containingRegions,
            Map<String, Region> allRegions)
    {
        if (containingRegions.isEmpty()) return Collections.emptyList();
        
        // Step 1: Find the deepest region (most hierarchical depth)
        Region deepest = null;
        int maxDepth = -1;
        
        for (Region region : containingRegions)
        {
            int depth = calculateRegionDepth(region, allRegions);
            // Strict comparison: among regions of equal depth, the first in list order wins.
            if (depth > maxDepth)
            {
                maxDepth = depth;
                deepest = region;
            }
        }
        
        // Step 2: Build chain by walking up parents
        List<Region> chain = new ArrayList<>();
        Region current = deepest;
        
        while (current != null && !chain.contains(current))
        {
            chain.add(current);
            String parentId = current.getParentId();
            // Ancestors come from allRegions whether or not they contain the point. The walk stops
            // at a null or unknown parent id, or at a region already in the chain (a parent cycle).
            current = (parentId != null) ? allRegions.get(parentId) : null;
        }
        
        // Step 3: Reverse to get lowest level first
        Collections.reverse(chain);
        
        return chain;
    }
    
    /**
     * Calculate hierarchical depth of a region (0 = root, 1 = child of root, etc.)
     */
    public static int calculateRegionDepth(Region region, Map<String, Region> allRegions)
    {
        int depth = 0;
        String currentParentId = region.getParentId();
        Set<String> visited = new HashSet<>();
        visited.add(region.getId());
        
        // The visited set stops on a parent cycle. For example, A -> B -> A yields depth 1. A
        // parent id missing from allRegions still counts once before the break.
        while (currentParentId != null && !visited.contains(currentParentId))
        {
            depth++;
            visited.add(currentParentId);
            Region parent = allRegions.get(currentParentId);
            if (parent == null) break;
            currentParentId = parent.getParentId();
        }
        
        return depth;
    }
    
    /**
     * Find the deepest (most hierarchically nested) region that contains the player position
     *
     * @param x Player X coordinate
     * @param y Player Y coordinate
     * @param z Player Z coordinate
     * @param world Player world name
     * @param allRegions Map of all regions by ID
     * @return The deepest containing region, or null if none
     */
    public static Region findDeepestContainingRegion(
            double x, int y, double z, String world,
            Map<String, Region> allRegions)
    {
        // Searches every known region, not only roots.
        List<Region> containing = findContainingRegions(x, y, z, world, allRegions.values());

        if (containing.isEmpty()) return null;

        Region deepest = null;
        int maxDepth = -1;

        for (Region region : containing)
        {
            int depth = calculateRegionDepth(region, allRegions);
            // Same tie rule as buildHierarchyChain: the first region of maximal depth wins.
            if (depth > maxDepth)
            {
                maxDepth = depth;
                deepest = region;
            }
        }

        return deepest;
    }
    
    /**
     * Normalize world name by stripping the prefix up to the first colon (e.g., "aaa1:minecraft:overworld" -> "minecraft:overworld")
     * If fewer than two colons are found, returns the original string
     */
    public static String normalizeWorldName(String worldName)
    {
        // Null and empty names are returned unchanged.
        if (worldName == null || worldName.isEmpty()) return worldName;
        int colonIndex = worldName.indexOf(':');
        // A name with one colon or none, such as "minecraft:overworld" or "world:", is already
        // plain and stays unchanged, so it equals "aaa1:minecraft:overworld" after normalization.
        if (colonIndex < 0 || worldName.indexOf(':', colonIndex + 1) < 0) return worldName;
        // Strip everything up to and including the first colon
        return worldName.substring(colonIndex + 1);
    }
}
