package mc.ardacraft.ardaregions.client.screen.tile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mc.ardacraft.ardaregions.client.cache.ClientTileCache;
import mc.ardacraft.ardaregions.client.network.ClientNetworkHandler;
import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils;
import mc.ardacraft.ardaregions.util.TileCoord;

/**
 * Asks the server for the tiles of the visible map area that are not cached. It is called every
 * frame, so it sends at most one request per MIN_INTERVAL_TICKS, and repeats an unchanged request
 * only after RETRY_TICKS (for tiles lost on the way or that the server does not have).
 */
public class TileRequestManager {
    // Extra tiles requested around the visible area on each side, so short pans show tiles at once
    private static final int MARGIN_TILES = 1;
    private static final int MIN_INTERVAL_TICKS = 5;
    private static final int RETRY_TICKS = 100;

    private final ClientTileCache tileCache;

    // Last requested tile range {minX, maxX, minZ, maxZ, zoom}; null before the first request
    private int[] lastRange = null;
    private int lastRequestTick = 0;

    public TileRequestManager(ClientTileCache tileCache) {
        this.tileCache = tileCache;
    }

    public void requestVisibleTiles(double centerX, double centerZ, int mapX, int mapY, int mapWidth, int mapHeight,
                                    int zoomLevel, double zoomScale, int ticksSinceInit) {
        double[] view = MapCoordinateUtils.calculateViewportBounds(centerX, centerZ, mapX, mapY, mapWidth, mapHeight,
                                                                   zoomLevel, zoomScale);
        int[] range = {
            MapCoordinateUtils.worldToTileX(view[0], zoomLevel) - MARGIN_TILES,
            MapCoordinateUtils.worldToTileX(view[1], zoomLevel) + MARGIN_TILES,
            MapCoordinateUtils.worldToTileZ(view[2], zoomLevel) - MARGIN_TILES,
            MapCoordinateUtils.worldToTileZ(view[3], zoomLevel) + MARGIN_TILES,
            zoomLevel
        };

        if (lastRange != null) {
            int ticksSinceRequest = ticksSinceInit - lastRequestTick;
            boolean changed = !Arrays.equals(range, lastRange);
            if (ticksSinceRequest < MIN_INTERVAL_TICKS || (!changed && ticksSinceRequest < RETRY_TICKS)) {
                return;
            }
        }
        lastRange = range;
        lastRequestTick = ticksSinceInit;

        // Tiles loaded or loading are listed so the server skips them
        List<TileCoord> existingTiles = new ArrayList<>();
        boolean anyMissing = false;
        for (int x = range[0]; x <= range[1]; x++) {
            for (int z = range[2]; z <= range[3]; z++) {
                TileCoord coord = new TileCoord(x, z, zoomLevel);
                if (tileCache.hasTile(coord)) {
                    existingTiles.add(coord);
                } else {
                    anyMissing = true;
                }
            }
        }
        if (anyMissing) {
            ClientNetworkHandler.requestTiles(range[0], range[1], range[2], range[3], zoomLevel, existingTiles, true);
        }
    }
}
