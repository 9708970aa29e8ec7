package mc.ardacraft.ardaregions.client.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mc.ardacraft.ardaregions.util.TileCoord;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Client-wide cache of map tile textures, plus markers for tiles that are being decoded.
 * hasTile and markLoading run on the network thread, removeTile also on the decoding pool, and the
 * rest on the render thread, so both maps are concurrent.
 */
public class ClientTileCache {
    /**
     * A tile marked loading longer than this is forgotten by clearTimedOutTiles, so it can be
     * requested again.
     */
    private static final long LOADING_TIMEOUT_MS = 10_000;

    // Loaded tiles: texture id registered with the texture manager
    private final Map<TileCoord, class_2960> textures = new ConcurrentHashMap<>();

    // Tiles being decoded or waiting for registration: time they were marked
    private final Map<TileCoord, Long> loading = new ConcurrentHashMap<>();

    /**
     * True for loaded tiles and for tiles still loading, so neither is requested or decoded twice.
     */
    public boolean hasTile(TileCoord coord) {
        return textures.containsKey(coord) || loading.containsKey(coord);
    }

    public void markLoading(TileCoord coord) {
        loading.put(coord, System.currentTimeMillis());
    }

    /**
     * Called on the render thread after the texture is registered. The texture owns the image, so
     * the image is not kept or closed here.
     */
    public void putTile(TileCoord coord, class_1011 image, class_2960 textureId) {
        class_2960 previous = textures.put(coord, textureId);
        loading.remove(coord);
        if (previous != null && !previous.equals(textureId)) {
            destroyTexture(previous);
        }
    }

    /**
     * Forgets a tile. A loaded tile's texture is destroyed on the render thread.
     */
    public void removeTile(TileCoord coord) {
        loading.remove(coord);
        class_2960 textureId = textures.remove(coord);
        if (textureId != null) {
            destroyTexture(textureId);
        }
    }

    /**
     * Returns the texture id of a loaded tile, or null when it is not loaded.
     */
    public class_2960 getTexture(TileCoord coord) {
        return textures.get(coord);
    }

    /**
     * Number of loaded textures; tiles still loading are not counted.
     */
    public int getTextureCount() {
        return textures.size();
    }

    /**
     * Drops loading markers older than LOADING_TIMEOUT_MS, e.g. of tiles lost on the way.
     */
    public void clearTimedOutTiles() {
        long cutoff = System.currentTimeMillis() - LOADING_TIMEOUT_MS;
        loading.values().removeIf(markedAt -> markedAt < cutoff);
    }

    private static void destroyTexture(class_2960 textureId) {
        class_310 client = class_310.method_1551();
        client.execute(() -> client.method_1531().method_4615(textureId));
    }
}
