/*
 * Stores every region in one UTF-8 JSON file, as an object whose "regions" member maps each region
 * id to its name, polygons, parent, children and metadata. loadRegions parses the whole file and
 * builds each entry through parseRegion, leaving out entries that fail. saveRegions rebuilds the
 * full document through serializeRegion and overwrites the file. Metadata values pass through
 * serializeValue and parseJsonValue under the same type rules as the database source.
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
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JsonRegionDataSource - JSON file implementation of region storage.
 * Handles reading and writing regions to a JSON file.
 */
public class JsonRegionDataSource implements IRegionDataSource {
    
    /**
     * Read by loadRegions and rewritten by saveRegions; its parent directories are created on
     * save.
     */
    private final File dataFile;
    private final Gson gson;
    
    public JsonRegionDataSource(File dataFile) {
        this.dataFile = dataFile;
        // Pretty printing writes the file indented, one member per line.
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }
    
    /**
     * A missing file, a root that is not an object, or a missing or non-object "regions" entry all
     * give an empty map. IO and syntax errors are logged and thrown, so a file that could not be
     * read is never taken for an empty one and overwritten by the next save.
     */
    @Override
    public Map<String, Region> loadRegions() {
        Map<String, Region> regions = new HashMap<>();
        
        if (!dataFile.exists()) {
            return regions;
        }
        
        try (InputStreamReader reader = new InputStreamReader(
                new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            
            JsonElement parsed = JsonParser.parseReader(reader);
            
            if (parsed == null || parsed.isJsonNull() || !parsed.isJsonObject()) {
                return regions;
            }
            
            JsonObject root = parsed.getAsJsonObject();
            
            if (!root.has("regions")) {
                return regions;
            }
            
            JsonElement regionsElement = root.get("regions");
            if (regionsElement == null || regionsElement.isJsonNull() || !regionsElement.isJsonObject()) {
                return regions;
            }
            
            JsonObject regionsJson = regionsElement.getAsJsonObject();
            
            // The map key becomes the region id. The entry's own object carries no id.
            for (Map.Entry<String, JsonElement> entry : regionsJson.entrySet()) {
                String regionId = entry.getKey();
                
                // An entry that is not an object, or that lacks name or polygons, throws here. It
                // is logged and left out while the other regions still load.
                try {
                    Region region = parseRegion(regionId, entry.getValue().getAsJsonObject());
                    regions.put(regionId, region);
                } catch (Exception e) {
                    System.err.println("[ArdaRegions] Failed to parse region '" + regionId + "': " + e.getMessage());
                }
            }
            
        } catch (IOException e) {
            System.err.println("[ArdaRegions] Failed to load regions file: " + e.getMessage());
            // Wrapped as unchecked so the error can propagate through loadRegions, which declares
            // no checked exceptions.
            throw new UncheckedIOException(e);
        } catch (JsonSyntaxException e) {
            System.err.println("[ArdaRegions] Invalid JSON syntax in regions file: " + e.getMessage());
            throw e;
        }
        
        return regions;
    }
    
    @Override
    public void saveRegions(Map<String, Region> regions) {
        try {
            // The result of mkdirs is not checked. If the directory is still missing, opening the
            // stream throws a FileNotFoundException, which is logged below.
            dataFile.getParentFile().mkdirs();
            
            JsonObject root = new JsonObject();
            JsonObject regionsJson = new JsonObject();
            
            for (Map.Entry<String, Region> entry : regions.entrySet()) {
                regionsJson.add(entry.getKey(), serializeRegion(entry.getValue()));
            }
            
            root.add("regions", regionsJson);
            
            // Opening the FileOutputStream truncates the existing file, which is then rewritten in
            // place.
            try (OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(dataFile), StandardCharsets.UTF_8)) {
                gson.toJson(root, writer);
            }
            
        } catch (IOException e) {
            // The failure is logged and not rethrown, so callers cannot tell that the save failed.
            System.err.println("[ArdaRegions] Failed to save regions: " + e.getMessage());
        }
    }
    
    @Override
    public String getSourceName() {
        return "JSON";
    }
    
    /**
     * name and polygons are required, and each polygon needs vertices, minY, maxY and world.
     * parent, children and metadata may be absent or JSON null, which gives a null parent, an
     * empty child list and an empty metadata map.
     */
    private Region parseRegion(String id, JsonObject json) {
        String name = json.get("name").getAsString();
        
        JsonArray polygonsJson = json.getAsJsonArray("polygons");
        List<Polygon> polygons = new ArrayList<>();
        for (JsonElement polygonElement : polygonsJson) {
            JsonObject polygonJson = polygonElement.getAsJsonObject();
            
            JsonArray verticesJson = polygonJson.getAsJsonArray("vertices");
            List<Point2D> vertices = new ArrayList<>();
            for (JsonElement vertexElement : verticesJson) {
                JsonObject vertexJson = vertexElement.getAsJsonObject();
                double x = vertexJson.get("x").getAsDouble();
                double z = vertexJson.get("z").getAsDouble();
                vertices.add(new Point2D(x, z));
            }
            
            int minY = polygonJson.get("minY").getAsInt();
            int maxY = polygonJson.get("maxY").getAsInt();
            String world = polygonJson.get("world").getAsString();
            
            polygons.add(new Polygon(vertices, minY, maxY, world));
        }
        
        // A parent that is absent or JSON null yields null, matching what serializeRegion writes
        // for a region without a parent.
        String parentId = json.has("parent") && !json.get("parent").isJsonNull() ?
                json.get("parent").getAsString() : null;
        
        List<String> childrenIds = new ArrayList<>();
        if (json.has("children") && !json.get("children").isJsonNull()) {
            JsonArray childrenJson = json.getAsJsonArray("children");
            for (JsonElement childElement : childrenJson) {
                childrenIds.add(childElement.getAsString());
            }
        }
        
        Map<String, Object> metadata = new HashMap<>();
        if (json.has("metadata") && !json.get("metadata").isJsonNull()) {
            JsonObject metadataJson = json.getAsJsonObject("metadata");
            for (Map.Entry<String, JsonElement> entry : metadataJson.entrySet()) {
                metadata.put(entry.getKey(), parseJsonValue(entry.getValue()));
            }
        }
        
        return new Region(id, name, polygons, parentId, childrenIds, metadata);
    }
    
    private JsonObject serializeRegion(Region region) {
        JsonObject json = new JsonObject();
        json.addProperty("name", region.getName());
        
        JsonArray polygonsJson = new JsonArray();
        for (Polygon polygon : region.getPolygons()) {
            JsonObject polygonJson = new JsonObject();
            
            JsonArray verticesJson = new JsonArray();
            for (Point2D vertex : polygon.getVertices()) {
                JsonObject vertexJson = new JsonObject();
                vertexJson.addProperty("x", vertex.x);
                vertexJson.addProperty("z", vertex.z);
                verticesJson.add(vertexJson);
            }
            polygonJson.add("vertices", verticesJson);
            
            polygonJson.addProperty("minY", polygon.getMinY());
            polygonJson.addProperty("maxY", polygon.getMaxY());
            polygonJson.addProperty("world", polygon.getWorld());
            
            polygonsJson.add(polygonJson);
        }
        json.add("polygons", polygonsJson);
        
        // The parent key is always written, as explicit JSON null when there is none, and
        // parseRegion reads that back as null.
        if (region.getParentId() != null) {
            json.addProperty("parent", region.getParentId());
        } else {
            json.add("parent", JsonNull.INSTANCE);
        }
        
        JsonArray childrenJson = new JsonArray();
        for (String childId : region.getChildrenIds()) {
            childrenJson.add(childId);
        }
        json.add("children", childrenJson);
        
        // Metadata is always written as an object, even when empty, and reloads as an empty map.
        JsonObject metadataJson = new JsonObject();
        for (Map.Entry<String, Object> entry : region.getMetadata().entrySet()) {
            metadataJson.add(entry.getKey(), serializeValue(entry.getValue()));
        }
        json.add("metadata", metadataJson);
        
        return json;
    }
    
    /**
     * Follows the same rule as the database source: 4.0 gives Integer 4 and 4.5 gives Double 4.5,
     * and a whole number beyond the int range gives a Long. Arrays and objects come back as their
     * JSON text.
     */
    private Object parseJsonValue(JsonElement element) {
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            } else if (primitive.isNumber()) {
                double num = primitive.getAsDouble();
                if (num == Math.floor(num)) {
                    // The int cast clamps at the int bounds, so a whole number such as 5000000000
                    // fails this equality and is read as a Long.
                    if (num != (int) num) {
                        return primitive.getAsLong();
                    }
                    return primitive.getAsInt();
                }
                return num;
            } else {
                return primitive.getAsString();
            }
        } else if (element.isJsonNull()) {
            return null;
        } else {
            return element.toString();
        }
    }
    
    /**
     * Same mapping as the database source: booleans and numbers stay primitives, null becomes JSON
     * null, and anything else is stored as its toString text, which reloads as a String.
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
