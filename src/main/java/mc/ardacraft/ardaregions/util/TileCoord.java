package mc.ardacraft.ardaregions.util;

/**
 * A map tile position at one zoom level. Being a record, it has value equality.
 */
public record TileCoord(int x, int z, int zoom) {

    /**
     * "zoom_x_z", e.g. "1_-3_4"; only digits, '-' and '_', so it fits an Identifier path.
     */
    public String getCacheKey() {
        return zoom + "_" + x + "_" + z;
    }
}
