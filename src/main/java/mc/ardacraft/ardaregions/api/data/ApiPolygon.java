/*
 * Holds the polygon's values unchanged after construction. The vertex list is copied into an
 * unmodifiable list, so later changes to the caller's list do not show here, and getVertices
 * cannot be used to alter it.
 */
package mc.ardacraft.ardaregions.api.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Read-only polygon: vertices on the XZ plane, inclusive Y bounds and a world id.
 */
public class ApiPolygon {
    private final List<ApiPoint2D> vertices;
    private final int minY;
    private final int maxY;
    private final String world;

    public ApiPolygon(List<ApiPoint2D> vertices, int minY, int maxY, String world) {
        // Copying through new ArrayList throws NullPointerException when vertices is null.
        this.vertices = Collections.unmodifiableList(new ArrayList<>(vertices));
        this.minY = minY;
        this.maxY = maxY;
        this.world = world;
    }

    public List<ApiPoint2D> getVertices() {
        return vertices;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return maxY;
    }

    public String getWorld() {
        return world;
    }
}
