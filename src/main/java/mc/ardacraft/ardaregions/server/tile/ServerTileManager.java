package mc.ardacraft.ardaregions.server.tile;

import java.io.File;
import java.io.IOException;

import mc.ardacraft.ardaregions.util.TileCoord;

/**
 * Serves processed tiles from <user.dir>/ardaregions/tiles/<zoom>/<x>_<z>.png. The BlueMap map
 * folder they are made from is the system property "ardaregions.bluemap", by default BlueMap's
 * bluemap/web/maps/world under the server directory.
 */
public class ServerTileManager {

    private static final ServerTileManager INSTANCE = new ServerTileManager();

    // null until the next hasProcessedTiles() looks at the disk
    private volatile Boolean processedTilesCache;

    private ServerTileManager() {
    }

    public static ServerTileManager getInstance() {
        return INSTANCE;
    }

    public String getBluemapBasePath() {
        return System.getProperty("ardaregions.bluemap",
                new File(System.getProperty("user.dir"), "bluemap/web/maps/world").getPath());
    }

    public boolean hasProcessedTiles() {
        Boolean cached = processedTilesCache;
        if (cached == null) {
            cached = false;
            File[] zoomDirs = getTilesDir().listFiles(File::isDirectory);
            if (zoomDirs != null) {
                for (File zoomDir : zoomDirs) {
                    String[] tiles = zoomDir.list((dir, name) -> name.endsWith(".png"));
                    if (tiles != null && tiles.length > 0) {
                        cached = true;
                        break;
                    }
                }
            }
            processedTilesCache = cached;
        }
        return cached;
    }

    public void invalidateProcessedTilesCache() {
        processedTilesCache = null;
    }

    /**
     * Thread-safe; null when the tile has not been processed.
     */
    public ServerTileProcessor.ProcessedTileData loadProcessedTile(TileCoord coord) throws IOException {
        File file = new File(getTilesDir(), coord.zoom() + "/" + coord.x() + "_" + coord.z() + ".png");
        return file.isFile() ? ServerTileProcessor.readProcessedTile(file) : null;
    }

    private File getTilesDir() {
        return new File(System.getProperty("user.dir"), "ardaregions/tiles");
    }
}
