package mc.ardacraft.ardaregions.client.network;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.cache.ClientTileCache;
import mc.ardacraft.ardaregions.client.config.MapOverlayConfig;
import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;
import mc.ardacraft.ardaregions.network.DiscoveryNotificationPayload;
import mc.ardacraft.ardaregions.network.DiscoveryUpdatePayload;
import mc.ardacraft.ardaregions.network.MapOverlayConfigPayload;
import mc.ardacraft.ardaregions.network.PermissionCheckPayload;
import mc.ardacraft.ardaregions.network.PermissionCheckResponsePayload;
import mc.ardacraft.ardaregions.network.RegionDataSyncPayload;
import mc.ardacraft.ardaregions.network.RegionPackets;
import mc.ardacraft.ardaregions.network.RequestTilePacket;
import mc.ardacraft.ardaregions.network.TileAvailabilityPayload;
import mc.ardacraft.ardaregions.network.TileDataPacket;
import mc.ardacraft.ardaregions.util.TileCoord;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Handles network packets on the client side.
 * 
 * Registers receivers for region-related packets from the server.
 * Uses fixed-size thread pools for tile processing to limit thread creation.
 */
public class ClientNetworkHandler
{
    // Fixed-size thread pool for tile processing (at least 2 threads)
    private static final ExecutorService TILE_PROCESSOR = Executors.newFixedThreadPool(
        Math.max(2, Runtime.getRuntime().availableProcessors() - 1),
        r -> {
            // Daemon threads keep an idle pool from holding the JVM open. The pool has one thread
            // fewer than the core count but at least 2, e.g. 8 cores give 7 threads.
            Thread t = new Thread(r, "ArdaRegions-TileProcessor");
            t.setDaemon(true);
            return t;
        }
    );
    
    // Queue for processing textures on the render thread
    private static final BlockingQueue<ProcessedTile> TEXTURE_REGISTRATION_QUEUE = 
        new LinkedBlockingQueue<>();
    
    private static final AtomicInteger PENDING_TILES = new AtomicInteger(0);
    
    /**
     * Helper class to hold processed tile data ready for texture registration.
     */
    private record ProcessedTile(TileCoord coord, int[] abgrData, int width, int height, class_2960 identifier) {}
    
    /**
     * Registers all client-side network packet receivers.
     */
    public static void register()
    {
        // Receive region data sync from server
        ClientPlayNetworking.registerGlobalReceiver(RegionPackets.REGION_DATA_SYNC, 
            (client, handler, buf, responseSender) -> {
                // Decoding happens on the receiving thread; only the decoded payload is handed to
                // client.execute, where region state is changed.
                RegionDataSyncPayload payload = RegionDataSyncPayload.read(buf);
                client.execute(() -> handleRegionDataSync(payload));
            });
        
        // Receive discovery update from server
        ClientPlayNetworking.registerGlobalReceiver(RegionPackets.DISCOVERY_UPDATE, 
            (client, handler, buf, responseSender) -> {
                DiscoveryUpdatePayload payload = DiscoveryUpdatePayload.read(buf);
                client.execute(() -> handleDiscoveryUpdate(payload));
            });
        
        // Receive tile data from server
        ClientPlayNetworking.registerGlobalReceiver(RegionPackets.TILE_DATA, 
            (client, handler, buf, responseSender) -> {
                try {
                    // Unlike the other receivers, this does not go through client.execute.
                    // handleTileData runs on the receiving thread and leaves texture creation to
                    // processTextureQueue. A packet that fails to decode is dropped with no change
                    // in state.
                    TileDataPacket payload = TileDataPacket.read(buf);
                    handleTileData(payload);
                } catch (IOException e) {
                    // Failed to read tile data packet
                }
            });
        
        // Receive tile availability response from server
        ClientPlayNetworking.registerGlobalReceiver(RegionPackets.TILE_AVAILABILITY, 
            (client, handler, buf, responseSender) -> {
                TileAvailabilityPayload payload = TileAvailabilityPayload.read(buf);
                client.execute(() -> handleTileAvailability(payload));
            });
        
        // Receive map overlay config from server
        ClientPlayNetworking.registerGlobalReceiver(RegionPackets.MAP_OVERLAY_CONFIG, 
            (client, handler, buf, responseSender) -> {
                MapOverlayConfigPayload payload = MapOverlayConfigPayload.read(buf);
                client.execute(() -> handleMapOverlayConfig(payload));
            });
        
        // Receive permission check response from server
        ClientPlayNetworking.registerGlobalReceiver(RegionPackets.PERMISSION_CHECK_RESPONSE, 
            (client, handler, buf, responseSender) -> {
                PermissionCheckResponsePayload payload = PermissionCheckResponsePayload.read(buf);
                client.execute(() -> handlePermissionCheckResponse(payload));
            });
    }
    
    /**
     * Handles region data sync packet from server.
     * 
     * @param payload The sync payload
     */
    private static void handleRegionDataSync(RegionDataSyncPayload payload)
    {
        // Update client's region data
        ArdaRegionsClient.getRegionManager().syncRegionData(payload.regions(), payload.discoveredRegions());
    }
    
    /**
     * Handles discovery update packet from server.
     * 
     * @param payload The discovery update payload
     */
    private static void handleDiscoveryUpdate(DiscoveryUpdatePayload payload)
    {
        // Update client's discovered regions
        ArdaRegionsClient.getRegionManager().updateDiscoveredRegions(payload.discoveredRegions());
    }
    
    /**
     * Handles tile data packet from server.
     * Converts tile pixel data in background threads to prevent game lag.
     * Uses fixed-size thread pool to limit thread creation.
     * 
     * @param packet The tile data packet
     */
    private static void handleTileData(TileDataPacket packet)
    {
        // Every tile marked loading ends either queued for registration or removed from the cache
        // by one of the error paths, so none stays marked loading once its batch has run.
        ClientTileCache cache = ArdaRegionsClient.getGlobalTileCache();
        
        // Check if we received actual tiles
        if (packet.tiles() == null || packet.tiles().isEmpty()) {
            // No tiles received - tileset is not available
            RegionMapScreen.setTilesAvailable(false);
            // An absent or empty tile list is taken as the server having no tileset.
            setTilesUnavailable();
            // No tiles to process
            return;
        }
        
        // Tiles received - make sure error is cleared
        RegionMapScreen.setTilesAvailable(true);
        resetTilesUnavailable();
        
        // Filter out tiles that are already loaded or were skipped
        List<TileDataPacket.TileData> tilesToProcess = new ArrayList<>();
        AtomicInteger skipped = new AtomicInteger(0);
        
        for (TileDataPacket.TileData tileData : packet.tiles()) {
            // Tiles without pixel data are counted as skipped and never marked loading.
            if (tileData.rgbaData() == null || tileData.rgbaData().length == 0) {
                // Erroneous tile
                skipped.incrementAndGet();
                continue;
            }
            
            TileCoord coord = new TileCoord(tileData.x(), tileData.z(), tileData.zoom());
            // Tiles already in the cache are not decoded again.
            if (cache.hasTile(coord)) {
                skipped.incrementAndGet();
                continue; // Already loaded
            }
            
            // Mark tile as loading
            cache.markLoading(coord);
            tilesToProcess.add(tileData);
        }
        
        if (tilesToProcess.isEmpty()) {
            // No new tiles to process
            return;
        }
        
        // Process tiles in batches using the fixed thread pool
        AtomicInteger processed = new AtomicInteger(0);
        AtomicInteger errors = new AtomicInteger(0);
        // A batch is a quarter of the list, held between 10 and 50. For example, 20 tiles give
        // batches of 10, 100 give 25, and 400 give 50 (8 batches).
        int batchSize = Math.max(10, Math.min(50, tilesToProcess.size() / 4));
        
        // Process batches asynchronously
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (int i = 0; i < tilesToProcess.size(); i += batchSize) {
            final int endIdx = Math.min(i + batchSize, tilesToProcess.size());
            // Batches are subList views of tilesToProcess, so that list must not be modified after
            // submission.
            final List<TileDataPacket.TileData> batch = tilesToProcess.subList(i, endIdx);
            
            // Process batch in thread pool (no new thread creation)
            CompletableFuture<Void> batchFuture = CompletableFuture.runAsync(() -> {
                for (TileDataPacket.TileData tileData : batch) {
                    try {
                        TileCoord coord = new TileCoord(tileData.x(), tileData.z(), tileData.zoom());
                        
                        // Validate data size
                        int expectedSize = tileData.width() * tileData.height() * 4;
                        byte[] rgbaData = tileData.rgbaData();
                        // This check keeps the repack loop in range: byteIndex + 3 stays below
                        // width × height × 4. A 256×256 tile needs exactly 262144 bytes; any other
                        // length drops the tile.
                        if (rgbaData.length != expectedSize) {
                            cache.removeTile(coord);
                            errors.incrementAndGet();
                            continue;
                        }
                        
                        // Prepare RGBA data for texture registration (can be done off-thread)
                        // Repack the RGBA bytes into one int per pixel (ABGR bit order)
                        int width = tileData.width();
                        int height = tileData.height();
                        int totalPixels = width * height;
                        int[] abgrData = new int[totalPixels];
                        for (int pixelIdx = 0; pixelIdx < totalPixels; pixelIdx++) {
                            int byteIndex = pixelIdx * 4;
                            int r = rgbaData[byteIndex] & 0xFF;
                            int g = rgbaData[byteIndex + 1] & 0xFF;
                            int b = rgbaData[byteIndex + 2] & 0xFF;
                            int a = rgbaData[byteIndex + 3] & 0xFF;
                            // For example, r 0x11, g 0x22, b 0x33 and a 0xFF pack to 0xFF332211,
                            // with alpha highest and red lowest.
                            abgrData[pixelIdx] = (a << 24) | (b << 16) | (g << 8) | r;
                        }
                        
                        // Generate texture identifier (do string formatting off-thread)
                        String textureId = "ardaregions:tile_" + coord.getCacheKey();
                        // There is one texture id per coordinate, derived from its cache key.
                        class_2960 identifier = new class_2960(textureId);
                        
                        // Queue for texture registration on render thread
                        TEXTURE_REGISTRATION_QUEUE.offer(new ProcessedTile(coord, abgrData, width, height, identifier));
                        processed.incrementAndGet();
                        
                    } catch (Exception e) {
                        // Remove from loading state on error
                        try {
                            // The coordinate is rebuilt because the one from the try block is out
                            // of scope. A failure here is ignored so the error is still counted.
                            TileCoord coord = new TileCoord(tileData.x(), tileData.z(), tileData.zoom());
                            cache.removeTile(coord);
                        } catch (Exception ex) {
                            // Ignore
                        }
                        errors.incrementAndGet();
                    }
                }
            }, TILE_PROCESSOR); // Use fixed thread pool
            
            futures.add(batchFuture);
        }
        
        // Wait for all batches to complete in background
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRunAsync(() -> {
            // All tiles queued for texture registration
        }, TILE_PROCESSOR);
    }
    
    /**
     * Processes all queued tile textures on the render thread.
     */
    public static void processTextureQueue()
    {
        // There is no per-frame cap: everything queued, including tiles added while this runs, is
        // registered now.
        processTextureQueueLimited(Integer.MAX_VALUE);
    }
    
    /**
     * Processes queued tile textures with a limit on how many to process per frame.
     * This prevents lag spikes when many tiles arrive at once.
     * 
     * @param maxTextures Maximum number of textures to process this frame
     */
    public static void processTextureQueueLimited(int maxTextures)
    {
        // This must run on the render thread, since the image, the texture and its registration
        // are all created here.
        class_310 client = class_310.method_1551();
        
        int processedThisFrame = 0;
        
        // A maxTextures of 0 or less registers nothing. Tiles that fail to register do not count
        // toward the limit.
        while (processedThisFrame < maxTextures && !TEXTURE_REGISTRATION_QUEUE.isEmpty()) {
            ProcessedTile processedTile = TEXTURE_REGISTRATION_QUEUE.poll();
            // poll can still return null if the queue was drained between the isEmpty check and
            // here.
            if (processedTile == null) {
                break;
            }
            
            try {
                // Create NativeImage on render thread
                class_1011 image = new class_1011(
                    class_1011.class_1012.field_4997, 
                    processedTile.width(), 
                    processedTile.height(), 
                    false);
                
                // Set all pixels from packed pixel data
                int[] abgrData = processedTile.abgrData();
                int width = processedTile.width();
                int height = processedTile.height();
                int pixelIndex = 0;
                // Pixels are set in row-major order, matching the repack: pixel (x, y) is
                // abgrData[y × width + x].
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        image.method_4305(x, y, abgrData[pixelIndex++]);
                    }
                }
                
                // Register texture on render thread
                class_1043 texture = new class_1043(image);
                client.method_1531().method_4616(processedTile.identifier(), texture);
                
                // Add to cache
                ArdaRegionsClient.getGlobalTileCache().putTile(processedTile.coord(), image, processedTile.identifier());
                processedThisFrame++;
                
            } catch (Exception e) {
                // Failed to register texture on render thread
                // Remove from loading state on error
                ArdaRegionsClient.getGlobalTileCache().removeTile(processedTile.coord());
            }
        }
    }
    
    /**
     * Sends a discovery notification to the server when a region is discovered.
     * 
     * @param regionId The discovered region ID
     * @param timestamp The discovery timestamp
     */
    public static void sendDiscoveryNotification(String regionId, long timestamp)
    {
        // When the channel cannot be sent on, the notification is dropped with no retry.
        if (ClientPlayNetworking.canSend(RegionPackets.DISCOVERY_NOTIFICATION)) {
            DiscoveryNotificationPayload payload = new DiscoveryNotificationPayload(regionId, timestamp);
            class_2540 buf = new class_2540(Unpooled.buffer());
            DiscoveryNotificationPayload.write(buf, payload);
            ClientPlayNetworking.send(RegionPackets.DISCOVERY_NOTIFICATION, buf);
        }
    }
    
    /**
     * Flag to track if tiles are unavailable on the server.
     * Set when a tile response arrives empty.
     */
    private static boolean tilesUnavailable = false;
    
    /**
     * Requests tiles from the server for a specific region.
     * 
     * This is a lightweight, non-blocking operation.
     * 
     * @param minTileX Minimum tile X coordinate
     * @param maxTileX Maximum tile X coordinate
     * @param minTileZ Minimum tile Z coordinate
     * @param maxTileZ Maximum tile Z coordinate
     * @param zoom Zoom level
     * @param existingTiles List of tiles already in cache
     */
    public static void requestTiles(int minTileX, int maxTileX, int minTileZ, int maxTileZ, int zoom, List<TileCoord> existingTiles)
    {
        // This overload defaults to non-priority, i.e. preloading.
        requestTiles(minTileX, maxTileX, minTileZ, maxTileZ, zoom, existingTiles, false);
    }
    
    /**
     * Requests tiles from the server for a specific region.
     * 
     * @param minTileX Minimum tile X coordinate
     * @param maxTileX Maximum tile X coordinate
     * @param minTileZ Minimum tile Z coordinate
     * @param maxTileZ Maximum tile Z coordinate
     * @param zoom Zoom level
     * @param existingTiles List of tiles already in cache
     * @param priority If true, tile is high-priority (visible on screen). If false, it's preloading.
     */
    public static void requestTiles(int minTileX, int maxTileX, int minTileZ, int maxTileZ, int zoom, List<TileCoord> existingTiles, boolean priority)
    {
        if (ClientPlayNetworking.canSend(RegionPackets.REQUEST_TILES)) {
            // existingTiles is copied into a set, so duplicates collapse and later changes to the
            // caller's list do not reach the packet.
            RequestTilePacket packet = new RequestTilePacket(minTileX, maxTileX, minTileZ, maxTileZ, zoom, 
                new HashSet<>(existingTiles), priority);
            class_2540 buf = new class_2540(Unpooled.buffer());
            RequestTilePacket.write(buf, packet);
            ClientPlayNetworking.send(RegionPackets.REQUEST_TILES, buf);
        }
        // If canSend returns false, we can't request - just return
    }
    
    
    /**
     * Sets the flag that tiles are unavailable.
     * Called when a tile request returns empty.
     */
    public static void setTilesUnavailable()
    {
        // This also clears the map screen's availability, like the direct call in handleTileData.
        tilesUnavailable = true;
        // Trigger error display in the map screen
        RegionMapScreen.setTilesAvailable(false);
    }
    
    /**
     * Resets the tiles unavailable flag.
     * Called when tiles are received.
     */
    public static void resetTilesUnavailable()
    {
        // Only this flag is reset; the screen's availability is set separately by the caller.
        tilesUnavailable = false;
    }
    
    /**
     * Callback for tile availability check.
     */
    private static Consumer<Boolean> availabilityCallback = null;

    /**
     * Checks with the server if tiles are available, without downloading them.
     * This is a lightweight ping that returns immediately.
     * 
     * @param callback Callback that receives true if tiles are available, false otherwise
     */
    public static void checkTileAvailability(Consumer<Boolean> callback)
    {
        // Handle multiple pending requests - chain the callbacks
        if (availabilityCallback != null) {
            // Another request is pending, chain this callback
            Consumer<Boolean> previousCallback = availabilityCallback;
            // Only one check is outstanding at a time. A later caller is chained behind the
            // pending callback instead of sending another packet, and all run in order of arrival
            // when the single response comes.
            availabilityCallback = available -> {
                previousCallback.accept(available);
                if (callback != null) {
                    callback.accept(available);
                }
            };
            return;
        }
        
        // The callback is stored only when the request actually goes out; otherwise the caller
        // gets false at once.
        if (ClientPlayNetworking.canSend(RegionPackets.CHECK_TILE_AVAILABILITY)) {
            // Set callback for when response arrives
            availabilityCallback = callback;
            
            // Create empty payload (no data needed)
            class_2540 buf = new class_2540(Unpooled.buffer());
            ClientPlayNetworking.send(RegionPackets.CHECK_TILE_AVAILABILITY, buf);
        } else {
            // Can't send packet - assume unavailable
            if (callback != null) {
                callback.accept(false);
            }
        }
    }
    
    /**
     * Handles tile availability response from server.
     * 
     * @param payload The availability payload
     */
    private static void handleTileAvailability(TileAvailabilityPayload payload)
    {
        boolean available = payload.available();
        
        // Update availability status
        RegionMapScreen.setTilesAvailable(available);
        
        Consumer<Boolean> callback = availabilityCallback;
        // The callback is cleared before it runs, so a callback that calls checkTileAvailability
        // again starts a new request instead of chaining onto the finished one.
        availabilityCallback = null;
        if (callback != null) {
            try {
                // An exception from one chained callback stops the callbacks chained after it.
                callback.accept(available);
            } catch (Exception e) {
                // Ignore exceptions in callback
            }
        }
    }
    
    /**
     * Handles map overlay configuration packet from server.
     * 
     * @param payload The config payload
     */
    private static void handleMapOverlayConfig(MapOverlayConfigPayload payload)
    {
        // Update client's config with server values
        MapOverlayConfig config = MapOverlayConfig.load();
        // A fresh instance is read from disk each time. updateFromServer saves it, so the server
        // values persist for the next load().
        config.updateFromServer(payload.imagePath(), payload.worldSize(), payload.worldX(), payload.worldZ());
        
        // If server sent worldX=0 and worldZ=0, try to calculate from local tileset
        if (config.getWorldX() == 0 && config.getWorldZ() == 0) {
            // This only fills the corner, and only when an image path is set and a local tileset
            // directory yields one.
            config.calculateTopLeftFromTilesetIfNeeded();
        }
    }
    
    /**
     * Map to track pending permission check callbacks by request ID.
     */
    private static final Map<Integer, Consumer<Boolean>> permissionCheckCallbacks = 
        new ConcurrentHashMap<>();
    
    /**
     * Counter for generating unique permission check request IDs.
     */
    private static int nextPermissionRequestId = 1;
    
    /**
     * Checks if the player has a specific permission on the server.
     * This is an async operation - the callback will be called when the response arrives.
     * 
     * @param permission The permission node to check
     * @param callback Callback that receives true if permission is granted, false otherwise
     */
    public static void checkPermission(String permission, Consumer<Boolean> callback)
    {
        if (ClientPlayNetworking.canSend(RegionPackets.REQUEST_PERMISSION_CHECK)) {
            // Ids start at 1 and increase per call; the id is how a response finds its callback.
            int requestId = nextPermissionRequestId++;
            permissionCheckCallbacks.put(requestId, callback);
            
            PermissionCheckPayload payload = new PermissionCheckPayload(permission, requestId);
            class_2540 buf = new class_2540(Unpooled.buffer());
            PermissionCheckPayload.write(buf, payload);
            ClientPlayNetworking.send(RegionPackets.REQUEST_PERMISSION_CHECK, buf);
        } else {
            // Can't send packet - assume permission denied
            if (callback != null) {
                callback.accept(false);
            }
        }
    }
    
    /**
     * Handles permission check response from server.
     * 
     * @param payload The response payload
     */
    private static void handlePermissionCheckResponse(PermissionCheckResponsePayload payload)
    {
        // Removing on receipt means each callback runs at most once. A response with an unknown or
        // already used id is ignored.
        Consumer<Boolean> callback = permissionCheckCallbacks.remove(payload.requestId());
        if (callback != null) {
            try {
                callback.accept(payload.allowed());
            } catch (Exception e) {
                // Ignore exceptions in callback
            }
        }
    }
}
