/*
 * Keeps regions in three tables (regions, polygons and region_children), with each polygon stored
 * as JSON text and metadata as a JSON object column. loadRegions reads the region rows first, then
 * attaches polygons in their stored order, then attaches child lists, and commits at the end.
 * saveRegions saves the existing discoveries, empties the tables and reinserts the regions parents
 * first through parentsFirst. It then puts back the discoveries, writes polygons and children, and
 * commits once. Metadata values go out through serializeValue and come back through
 * parseJsonValue, so a value's Java type can change across a save and load.
 */
package mc.ardacraft.ardaregions.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * DatabaseRegionDataSource - H2 database implementation of region storage.
 */
public class DatabaseRegionDataSource implements IRegionDataSource {
    
    /**
     * Overwritten by every getDbManager call, so it only holds the instance fetched most recently.
     */
    private DatabaseManager dbManager;
    /**
     * Compact output with no pretty printing, used for both the metadata column and the
     * polygon_data column.
     */
    private final Gson gson;
    
    public DatabaseRegionDataSource() {
        this.gson = new GsonBuilder().create();
        // DatabaseManager is initialized lazily when first needed
    }
    
    private DatabaseManager getDbManager() {
        // Asked each time: every server start (a new world) replaces the shared instance.
        dbManager = DatabaseManager.getInstance();
        return dbManager;
    }
    
    /**
     * The result map is only filled in the final loop, so a failure in any of the three queries
     * returns an empty map. Errors are logged, never thrown.
     */
    @Override
    public Map<String, Region> loadRegions() {
        Map<String, Region> regions = new HashMap<>();
        
        try {
            Connection conn = getDbManager().getConnection();
            
            // Load all regions first
            Map<String, RegionData> regionDataMap = new HashMap<>();
            
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT id, name, parent_id, metadata FROM regions");
                 ResultSet rs = stmt.executeQuery()) {
                
                while (rs.next()) {
                    String id = rs.getString("id");
                    String name = rs.getString("name");
                    String parentId = rs.getString("parent_id");
                    String metadataJson = rs.getString("metadata");
                    
                    // Parse metadata
                    Map<String, Object> metadata = new HashMap<>();
                    // SQL NULL and empty text both give an empty metadata map. Text that is not a
                    // JSON object makes getAsJsonObject throw, which also leaves the map empty
                    // without dropping the region.
                    if (metadataJson != null && !metadataJson.isEmpty()) {
                        try {
                            JsonObject metadataObj = JsonParser.parseString(metadataJson).getAsJsonObject();
                            for (Map.Entry<String, JsonElement> entry : metadataObj.entrySet()) {
                                metadata.put(entry.getKey(), parseJsonValue(entry.getValue()));
                            }
                        } catch (Exception e) {
                            // Ignore malformed metadata
                        }
                    }
                    
                    // The polygon list starts empty and is filled by the polygon query below,
                    // which runs only after every region row is in regionDataMap.
                    regionDataMap.put(id, new RegionData(id, name, parentId, metadata, new ArrayList<>()));
                }
            }
            
            // Load polygons
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT region_id, polygon_data, polygon_order FROM polygons ORDER BY region_id, polygon_order");
                 ResultSet rs = stmt.executeQuery()) {
                
                // Because of the ORDER BY, each region's polygons are appended in polygon_order,
                // which is the order saveRegions wrote them.
                while (rs.next()) {
                    String regionId = rs.getString("region_id");
                    String polygonDataJson = rs.getString("polygon_data");
                    
                    // Polygon rows whose region_id has no matching region row are skipped.
                    RegionData regionData = regionDataMap.get(regionId);
                    if (regionData != null) {
                        try {
                            // A polygon that fails to parse is dropped on its own, and the region
                            // still loads with its other polygons.
                            Polygon polygon = parsePolygonFromJson(polygonDataJson);
                            regionData.polygons.add(polygon);
                        } catch (Exception e) {
                            // Ignore malformed polygon
                        }
                    }
                }
            }
            
            // Load children relationships
            Map<String, List<String>> childrenMap = new HashMap<>();
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT parent_id, child_id FROM region_children");
                 ResultSet rs = stmt.executeQuery()) {
                
                while (rs.next()) {
                    String parentId = rs.getString("parent_id");
                    String childId = rs.getString("child_id");
                    // Children come from region_children and not from the parent_id column, so a
                    // region's childrenIds and its children's parentId are read independently.
                    // Duplicate rows give duplicate ids.
                    childrenMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(childId);
                }
            }
            
            // Build final regions
            for (RegionData data : regionDataMap.values()) {
                // A region with no region_children rows gets a fresh empty list.
                List<String> childrenIds = childrenMap.getOrDefault(data.id, new ArrayList<>());
                Region region = new Region(data.id, data.name, data.polygons, data.parentId, childrenIds, data.metadata);
                regions.put(data.id, region);
            }
            
            // Reached only if all three queries and the Region constructions succeed.
            getDbManager().commit();
            
        } catch (SQLException e) {
            System.err.println("[ArdaRegions] Failed to load regions from database: " + e.getMessage());
            // Only SQL errors trigger rollback. Any other exception, such as one thrown while
            // building a Region, is just logged.
            getDbManager().rollback();
        } catch (Exception e) {
            System.err.println("[ArdaRegions] Failed to load regions from database: " + e.getMessage());
        }
        
        return regions;
    }
    
    /**
     * Replaces all stored regions: every table is emptied and then rewritten from the map's
     * values, whose getId() supplies the ids. The player discoveries are put back for the regions
     * that remain. Nothing is committed until regions, polygons and children are all inserted. A
     * SQLException triggers rollback and is only logged.
     */
    @Override
    public void saveRegions(Map<String, Region> regions) {
        try (Connection conn = getDbManager().getConnection()) {
            // Deleting a region cascades to player_discoveries, so discoveries are read first and
            // put back below for the regions that still exist.
            List<Object[]> discoveries = new ArrayList<>();
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT player_uuid, region_id, discovered_at FROM player_discoveries");
                 ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // discovered_at is read with getObject and written back with setObject, so it
                    // keeps whatever type the column returned.
                    discoveries.add(new Object[] {rs.getString(1), rs.getString(2), rs.getObject(3)});
                }
            }
            
            // Clear existing data
            try (Statement stmt = conn.createStatement()) {
                // Rows that hold region ids are emptied before the regions table itself.
                stmt.execute("DELETE FROM region_children");
                stmt.execute("DELETE FROM polygons");
                stmt.execute("DELETE FROM regions");
            }
            
            // Insert regions
            try (PreparedStatement regionStmt = conn.prepareStatement(
                    "INSERT INTO regions (id, name, parent_id, metadata) VALUES (?, ?, ?, ?)")) {
                
                // parent_id references regions(id), so a parent is inserted before its children.
                for (Region region : parentsFirst(regions.values())) {
                    regionStmt.setString(1, region.getId());
                    regionStmt.setString(2, region.getName());
                    regionStmt.setString(3, region.getParentId());
                    
                    // Serialize metadata
                    String metadataJson = null;
                    // Empty metadata is stored as SQL NULL, which loadRegions turns back into an
                    // empty map.
                    if (!region.getMetadata().isEmpty()) {
                        JsonObject metadataObj = new JsonObject();
                        for (Map.Entry<String, Object> entry : region.getMetadata().entrySet()) {
                            metadataObj.add(entry.getKey(), serializeValue(entry.getValue()));
                        }
                        metadataJson = gson.toJson(metadataObj);
                    }
                    regionStmt.setString(4, metadataJson);
                    
                    regionStmt.executeUpdate();
                }
            }
            
            try (PreparedStatement stmt = conn.prepareStatement(
                    "INSERT INTO player_discoveries (player_uuid, region_id, discovered_at) VALUES (?, ?, ?)")) {
                for (Object[] discovery : discoveries) {
                    // A discovery is put back only if some region in the map has its id. For
                    // example, discoveries of a region removed from the map are dropped. Each
                    // check scans all the regions.
                    if (regions.values().stream().anyMatch(r -> r.getId().equals(discovery[1]))) {
                        // Copies the three saved columns in SELECT order: player_uuid, region_id,
                        // discovered_at.
                        for (int i = 0; i < 3; i++) {
                            stmt.setObject(i + 1, discovery[i]);
                        }
                        stmt.executeUpdate();
                    }
                }
            }
            
            // Insert polygons
            try (PreparedStatement polygonStmt = conn.prepareStatement(
                    "INSERT INTO polygons (region_id, polygon_data, polygon_order) VALUES (?, ?, ?)")) {
                
                for (Region region : regions.values()) {
                    // The counter restarts at 0 for each region, so polygon_order is the polygon's
                    // index within its own region: 0, 1, 2 for a region with three polygons.
                    int order = 0;
                    for (Polygon polygon : region.getPolygons()) {
                        String polygonJson = serializePolygonToJson(polygon);
                        
                        polygonStmt.setString(1, region.getId());
                        polygonStmt.setString(2, polygonJson);
                        polygonStmt.setInt(3, order++);
                        
                        polygonStmt.executeUpdate();
                    }
                }
            }
            
            // Insert children relationships
            try (PreparedStatement childStmt = conn.prepareStatement(
                    "INSERT INTO region_children (parent_id, child_id) VALUES (?, ?)")) {
                
                for (Region region : regions.values()) {
                    // Child ids are written as given, without being checked against the map.
                    for (String childId : region.getChildrenIds()) {
                        childStmt.setString(1, region.getId());
                        childStmt.setString(2, childId);
                        childStmt.executeUpdate();
                    }
                }
            }
            
            // Commit the transaction
            getDbManager().commit();
            
        } catch (SQLException e) {
            System.err.println("[ArdaRegions] Failed to save regions to database: " + e.getMessage());
            // The failure is not rethrown, so a caller cannot tell from the return that the save
            // failed.
            getDbManager().rollback();
        }
    }
    
    /**
     * Orders regions by repeated passes. Each pass adds every unplaced region whose parent is
     * null, already placed, or absent from the collection, and the loop stops when a pass adds
     * nothing. Example with C→B→A (A has no parent), iterated as C, B, A: pass 1 adds A, pass 2
     * adds B, pass 3 adds C, and pass 4 adds nothing. Regions whose parents form a cycle (A's
     * parent B, B's parent A) are never placed, so they are left out of the result.
     */
    private static List<Region> parentsFirst(Collection<Region> regions) {
        List<Region> ordered = new ArrayList<>();
        Set<String> placed = new HashSet<>();
        Set<String> ids = regions.stream().map(Region::getId).collect(Collectors.toSet());
        // Starting at -1 differs from the initial size of 0, which forces the first pass.
        int before = -1;
        while (ordered.size() != before) {
            before = ordered.size();
            for (Region region : regions) {
                String parentId = region.getParentId();
                // A parent missing from the collection counts as satisfied, so such a region is
                // still placed, and its parent_id is written as is.
                if (!placed.contains(region.getId())
                        && (parentId == null || placed.contains(parentId) || !ids.contains(parentId))) {
                    ordered.add(region);
                    placed.add(region.getId());
                }
            }
        }
        return ordered;
    }
    
    @Override
    public String getSourceName() {
        return "H2 Database";
    }
    
    // Helper classes and methods
    
    private static class RegionData {
        final String id;
        final String name;
        final String parentId;
        final Map<String, Object> metadata;
        /**
         * Mutable list, appended to during the polygon query and then handed to the Region
         * constructor.
         */
        final List<Polygon> polygons;
        
        RegionData(String id, String name, String parentId, Map<String, Object> metadata, List<Polygon> polygons) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
            this.metadata = metadata;
            this.polygons = polygons;
        }
    }
    
    /**
     * Expects an object with a vertices array of {x, z} objects plus minY, maxY and world. A
     * missing key or wrong type throws, and loadRegions then drops only that polygon.
     */
    private Polygon parsePolygonFromJson(String json) {
        JsonObject polygonObj = JsonParser.parseString(json).getAsJsonObject();
        
        JsonArray verticesArray = polygonObj.getAsJsonArray("vertices");
        List<Point2D> vertices = new ArrayList<>();
        
        for (JsonElement vertexElement : verticesArray) {
            JsonObject vertexObj = vertexElement.getAsJsonObject();
            double x = vertexObj.get("x").getAsDouble();
            double z = vertexObj.get("z").getAsDouble();
            vertices.add(new Point2D(x, z));
        }
        
        int minY = polygonObj.get("minY").getAsInt();
        int maxY = polygonObj.get("maxY").getAsInt();
        String world = polygonObj.get("world").getAsString();
        
        return new Polygon(vertices, minY, maxY, world);
    }
    
    /**
     * Writes exactly the keys parsePolygonFromJson reads, so a saved polygon parses back to the
     * same vertices, height range and world.
     */
    private String serializePolygonToJson(Polygon polygon) {
        JsonObject polygonObj = new JsonObject();
        
        JsonArray verticesArray = new JsonArray();
        for (Point2D vertex : polygon.getVertices()) {
            JsonObject vertexObj = new JsonObject();
            vertexObj.addProperty("x", vertex.x);
            vertexObj.addProperty("z", vertex.z);
            verticesArray.add(vertexObj);
        }
        polygonObj.add("vertices", verticesArray);
        
        polygonObj.addProperty("minY", polygon.getMinY());
        polygonObj.addProperty("maxY", polygon.getMaxY());
        polygonObj.addProperty("world", polygon.getWorld());
        
        return gson.toJson(polygonObj);
    }
    
    /**
     * Whole numbers come back as Integer and others as Double: 3.0 gives 3, 2.5 gives 2.5. So a
     * Long 5 or Double 2.0 saved here reloads as Integer 5 or 2; a whole number beyond the int
     * range reloads as a Long. Arrays and objects come back as their JSON text, a String.
     */
    private Object parseJsonValue(JsonElement element) {
        if (element.isJsonPrimitive()) {
            if (element.getAsJsonPrimitive().isBoolean()) {
                return element.getAsBoolean();
            } else if (element.getAsJsonPrimitive().isNumber()) {
                double num = element.getAsDouble();
                if (num == Math.floor(num)) {
                    // Casting a double to int clamps at the int bounds, so 3000000000.0 differs
                    // from its cast and takes the getAsLong branch.
                    if (num != (int) num) {
                        return element.getAsLong();
                    }
                    return (int) num;
                }
                return num;
            } else {
                return element.getAsString();
            }
        } else if (element.isJsonNull()) {
            return null;
        } else {
            return element.toString();
        }
    }
    
    /**
     * Booleans and Numbers stay JSON primitives. Anything else, including a List or a Map, is
     * stored as its toString text, so a List of "a" and "b" reloads as the String "[a, b]". Null
     * becomes JSON null, which reloads as null.
     */
    private JsonElement serializeValue(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else {
            return new JsonPrimitive(value.toString());
        }
    }
}
