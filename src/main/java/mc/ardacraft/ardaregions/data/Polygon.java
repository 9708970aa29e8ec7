package mc.ardacraft.ardaregions.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable polygon on the XZ plane with integer Y bounds and a world id such as
 * "minecraft:overworld".
 */
public class Polygon {
    private final List<Point2D> vertices;
    private final int minY;
    private final int maxY;
    private final String world;

    public Polygon(List<Point2D> vertices, int minY, int maxY, String world) {
        this.vertices = Collections.unmodifiableList(new ArrayList<>(vertices));
        this.minY = minY;
        this.maxY = maxY;
        this.world = world;
    }

    public List<Point2D> getVertices() {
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

    /**
     * Both bounds are inclusive.
     */
    public boolean isWithinYBounds(int y) {
        return y >= minY && y <= maxY;
    }
}
