package mc.ardacraft.ardaregions.api.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only snapshot of a region. The lists and the metadata map are copied, so later changes to
 * the region do not show here, and they cannot be modified.
 */
public class ApiRegion {
    private final String id;
    private final String name;
    private final List<ApiPolygon> polygons;
    private final String parentId;
    private final List<String> childrenIds;
    private final Map<String, Object> metadata;

    public ApiRegion(String id, String name, List<ApiPolygon> polygons, String parentId, List<String> childrenIds, Map<String, Object> metadata) {
        this.id = id;
        this.name = name;
        this.polygons = Collections.unmodifiableList(new ArrayList<>(polygons));
        this.parentId = parentId;
        this.childrenIds = Collections.unmodifiableList(new ArrayList<>(childrenIds));
        this.metadata = Collections.unmodifiableMap(new HashMap<>(metadata));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<ApiPolygon> getPolygons() {
        return polygons;
    }

    /**
     * Null for a top-level region.
     */
    public String getParentId() {
        return parentId;
    }

    public List<String> getChildrenIds() {
        return childrenIds;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }
}
