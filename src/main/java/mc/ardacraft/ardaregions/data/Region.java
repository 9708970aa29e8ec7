package mc.ardacraft.ardaregions.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable region. Lists and metadata are copied on construction and handed out unmodifiable;
 * a change means building a new Region. Equality is identity.
 */
public class Region {
    private final String id;
    private final String name;
    private final List<Polygon> polygons;
    private final String parentId;
    private final List<String> childrenIds;
    private final Map<String, Object> metadata;

    /**
     * @param parentId null for a top-level region
     */
    public Region(String id, String name, List<Polygon> polygons, String parentId, List<String> childrenIds, Map<String, Object> metadata) {
        this.id = id;
        this.name = name;
        this.polygons = Collections.unmodifiableList(new ArrayList<>(polygons));
        this.parentId = parentId;
        this.childrenIds = Collections.unmodifiableList(new ArrayList<>(childrenIds));
        // HashMap, not Map.copyOf: metadata values may be null
        this.metadata = Collections.unmodifiableMap(new HashMap<>(metadata));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Polygon> getPolygons() {
        return polygons;
    }

    public String getParentId() {
        return parentId;
    }

    public List<String> getChildrenIds() {
        return childrenIds;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public Object getMetadata(String key) {
        return metadata.get(key);
    }

    /**
     * The "description" metadata entry, or null when it is absent or not a String.
     */
    public String getDescription() {
        Object description = metadata.get("description");
        return description instanceof String ? (String) description : null;
    }
}
