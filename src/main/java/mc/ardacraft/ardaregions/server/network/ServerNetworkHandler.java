/*
 * Receives the mod's client packets and connection events, runs the matching region, discovery,
 * tile, permission and reset logic, and answers with packets or chat text. register() binds each
 * packet id; every receiver decodes its payload at once and defers the handler to the server
 * thread. Region edits need ardaregions.admin and, on success, resync all online players via
 * broadcastRegionSync. Tile requests move to a shared pool, load tiles in parallel, pack them into
 * size-limited batches and return to the server thread only to send. The pool, the warned-player
 * set and the per-player map of tiles in flight are static and shared.
 */
package mc.ardacraft.ardaregions.server.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import mc.ardacraft.ardaregions.data.ModDirectories;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.network.CreateRegionPayload;
import mc.ardacraft.ardaregions.network.DeleteRegionPayload;
import mc.ardacraft.ardaregions.network.DiscoveryNotificationPayload;
import mc.ardacraft.ardaregions.network.DiscoveryUpdatePayload;
import mc.ardacraft.ardaregions.network.MapOverlayConfigPayload;
import mc.ardacraft.ardaregions.network.PermissionCheckPayload;
import mc.ardacraft.ardaregions.network.PermissionCheckResponsePayload;
import mc.ardacraft.ardaregions.network.ProcessTilesRequestPayload;
import mc.ardacraft.ardaregions.network.RegionDataSyncPayload;
import mc.ardacraft.ardaregions.network.RegionPackets;
import mc.ardacraft.ardaregions.network.RequestTilePacket;
import mc.ardacraft.ardaregions.network.ResetProgressRequestPayload;
import mc.ardacraft.ardaregions.network.TileAvailabilityPayload;
import mc.ardacraft.ardaregions.network.TileDataPacket;
import mc.ardacraft.ardaregions.network.UpdateRegionPayload;
import mc.ardacraft.ardaregions.server.ServerRegionManager;
import mc.ardacraft.ardaregions.server.command.ResetProgressCommand;
import mc.ardacraft.ardaregions.server.permission.PermissionHelper;
import mc.ardacraft.ardaregions.server.tile.BulkTileProcessor;
import mc.ardacraft.ardaregions.server.tile.ServerTileManager;
import mc.ardacraft.ardaregions.server.tile.ServerTileProcessor;
import mc.ardacraft.ardaregions.util.TileCoord;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Holds only static state. The tile pool's parallelism is the larger of 8 and twice the processor
 * count, so 4 processors give 8 and 12 give 24. The pool serves tile requests, their per-tile
 * loads and their follow-up stages alike. Both player-keyed collections use the UUID string:
 * warnedPlayers records who has seen the missing-tiles hint, and playerLoadingTiles maps a player
 * to the tile cache keys claimed by their unfinished requests.
 */
public class ServerNetworkHandler {

    // Thread pool for loading tiles in parallel
    // Use work-stealing pool for better load balancing across many tiles
    private static final ExecutorService TILE_LOADING_POOL = Executors.newWorkStealingPool(
            Math.max(8, Runtime.getRuntime().availableProcessors() * 2)
    );

    // Per-player warning flag - only send "no tiles" message once per player per server session
    private static final Set<String> warnedPlayers = ConcurrentHashMap.newKeySet();

    // Per-player tile tracking to avoid loading same tiles twice when player moves rapidly
    // Key: player UUID, Value: set of tile cache keys currently being loaded
    private static final Map<String, Set<String>> playerLoadingTiles = new ConcurrentHashMap<>();

    // Tiles looked at per axis of one request, around its centre; the map asks for far fewer
    private static final int MAX_TILES_PER_AXIS = 128;

    /**
     * Each receiver reads its payload from buf inside the callback and hands only the decoded
     * value to server.execute. The handlers therefore run on the server thread and never touch the
     * buffer themselves.
     */
    public static void register() {
        // Region management packets
        ServerPlayNetworking.registerGlobalReceiver(RegionPackets.CREATE_REGION, (server, player, handler, buf, responseSender) -> {
            CreateRegionPayload payload = CreateRegionPayload.read(buf);
            server.execute(() -> handleCreateRegion(payload, player));
        });

        ServerPlayNetworking.registerGlobalReceiver(RegionPackets.UPDATE_REGION, (server, player, handler, buf, responseSender) -> {
            UpdateRegionPayload payload = UpdateRegionPayload.read(buf);
            server.execute(() -> handleUpdateRegion(payload, player));
        });

        ServerPlayNetworking.registerGlobalReceiver(RegionPackets.DELETE_REGION, (server, player, handler, buf, responseSender) -> {
            DeleteRegionPayload payload = DeleteRegionPayload.read(buf);
            server.execute(() -> handleDeleteRegion(payload, player));
        });

        ServerPlayNetworking.registerGlobalReceiver(RegionPackets.DISCOVERY_NOTIFICATION, (server, player, handler, buf, responseSender) -> {
            DiscoveryNotificationPayload payload = DiscoveryNotificationPayload.read(buf);
            server.execute(() -> handleDiscoveryNotification(payload, player));
        });

        // Tile system packets
        ServerPlayNetworking.registerGlobalReceiver(RegionPackets.REQUEST_TILES, (server, player, handler, buf, responseSender) -> {
            RequestTilePacket payload = RequestTilePacket.read(buf);
            server.execute(() -> handleTileRequest(payload, player));
        });

        ServerPlayNetworking.registerGlobalReceiver(RegionPackets.REQUEST_PROCESS_TILES, (server, player, handler, buf, responseSender) -> {
            ProcessTilesRequestPayload payload = ProcessTilesRequestPayload.read(buf);
            server.execute(() -> handleProcessTilesRequest(payload, player));
        });

        ServerPlayNetworking.registerGlobalReceiver(RegionPackets.CHECK_TILE_AVAILABILITY, (server, player, handler, buf, responseSender) -> {
            // No payload - just trigger the check
            server.execute(() -> handleCheckTileAvailability(player));
        });

        // Reset progress packets
        ServerPlayNetworking.registerGlobalReceiver(RegionPackets.REQUEST_RESET_PROGRESS, (server, player, handler, buf, responseSender) -> {
            ResetProgressRequestPayload payload = ResetProgressRequestPayload.read(buf);
            server.execute(() -> handleResetProgressRequest(payload, player));
        });

        // Permission check packets
        ServerPlayNetworking.registerGlobalReceiver(RegionPackets.REQUEST_PERMISSION_CHECK, (server, player, handler, buf, responseSender) -> {
            PermissionCheckPayload payload = PermissionCheckPayload.read(buf);
            server.execute(() -> handlePermissionCheckRequest(payload, player));
        });

        // Sync data to joining players
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // On join the player's stored discoveries are loaded and the full region set plus
            // overlay config are sent, deferred to the server thread like the packet handlers.
            server.execute(() -> syncRegionDataToPlayer(handler.field_14140));
        });

        // Save player discoveries on disconnect
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Runs directly in the disconnect callback, not through server.execute, and persists
            // this player's discovery set by UUID; it pairs with loadPlayerDiscoveries in
            // syncRegionDataToPlayer at join.
            ServerRegionManager.getInstance().savePlayerDiscoveries(handler.field_14140.method_5667());
        });
    }

    /**
     * Sends one region sync holding every region and this player's discoveries, then the overlay
     * config. Discoveries come from loadPlayerDiscoveries here, whereas the other paths read
     * getDiscoveredRegions, so this is where a joining player's set is loaded.
     */
    private static void syncRegionDataToPlayer(class_3222 player) {
        ServerRegionManager manager = ServerRegionManager.getInstance();
        Set<String> discoveries = manager.loadPlayerDiscoveries(player.method_5667());
        Map<String, Region> regions = manager.getAllRegions();

        RegionDataSyncPayload payload = new RegionDataSyncPayload(regions, discoveries);
        class_2540 buf = new class_2540(Unpooled.buffer());
        RegionDataSyncPayload.write(buf, payload);
        ServerPlayNetworking.send(player, RegionPackets.REGION_DATA_SYNC, buf);

        // Also sync map overlay config
        syncMapOverlayConfig(player);
    }

    /**
     * Re-reads map-overlay.json from the server config directory on every call, so edits to the
     * file reach players who join afterwards. A missing file sends nothing. A non-object root or a
     * read error lands in the catch and is only logged, and the player simply gets no overlay
     * packet.
     */
    private static void syncMapOverlayConfig(class_3222 player) {
        try {
            MinecraftServer server = player.method_5682();
            File configDir = ModDirectories.getServerConfigDir(server);
            File configFile = new File(configDir, "map-overlay.json");
            
            if (!configFile.exists()) {
                // Config file doesn't exist, don't send anything
                return;
            }

            // Read and parse the config file
            JsonObject json;
            try (FileReader reader = new FileReader(configFile)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }

            // Each key is optional and an absent one takes the default given here, while a present
            // key of the wrong type throws and is caught below.
            String imagePath = json.has("imagePath") ? json.get("imagePath").getAsString() : "";
            int worldSize = json.has("worldSize") ? json.get("worldSize").getAsInt() : 53887;
            double worldX = json.has("worldX") ? json.get("worldX").getAsDouble() : 0.0;
            double worldZ = json.has("worldZ") ? json.get("worldZ").getAsDouble() : 0.0;

            MapOverlayConfigPayload payload = new MapOverlayConfigPayload(imagePath, worldSize, worldX, worldZ);
            class_2540 buf = new class_2540(Unpooled.buffer());
            MapOverlayConfigPayload.write(buf, payload);
            ServerPlayNetworking.send(player, RegionPackets.MAP_OVERLAY_CONFIG, buf);
        } catch (Exception e) {
            // Overlay config is optional, so failures are only logged
            System.err.println("[ArdaRegions] Failed to sync map overlay config: " + e.getMessage());
        }
    }

    /**
     * Adds the region to the player's discovered set and resends the whole set only when
     * addDiscoveredRegion reports it as new. A repeated notification for a region already known
     * sends nothing. The region id is used exactly as the client sent it.
     */
    private static void handleDiscoveryNotification(DiscoveryNotificationPayload payload, class_3222 player) {
        UUID playerId = player.method_5667();
        String regionId = payload.regionId();

        ServerRegionManager manager = ServerRegionManager.getInstance();
        boolean isNew = manager.addDiscoveredRegion(playerId, regionId);

        if (isNew) {
            // Sync updated discoveries to player
            Set<String> discoveries = manager.getDiscoveredRegions(playerId);
            DiscoveryUpdatePayload updatePayload = new DiscoveryUpdatePayload(discoveries);
            class_2540 buf = new class_2540(Unpooled.buffer());
            DiscoveryUpdatePayload.write(buf, updatePayload);
            ServerPlayNetworking.send(player, RegionPackets.DISCOVERY_UPDATE, buf);
        }
    }

    /**
     * Admin-only. The region is built entirely from the client payload. On success every online
     * player, not just the creator, gets a fresh region sync; on failure only the creator is told,
     * by id.
     */
    private static void handleCreateRegion(CreateRegionPayload payload, class_3222 player) {
        // Check permission
        if (!PermissionHelper.hasPermission(player, "ardaregions.admin")) {
            player.method_7353(class_2561.method_43470("§c[ArdaRegions] You don't have permission to perform this action.§r"), false);
            return;
        }

        ServerRegionManager manager = ServerRegionManager.getInstance();
        Region region = payload.toRegion();
        boolean success = manager.createRegion(region);

        if (success) {
            player.method_7353(class_2561.method_43470("Region created: " + region.getName()), false);
            // Broadcast updated regions to all players
            broadcastRegionSync(player.method_5682());
        } else {
            player.method_7353(class_2561.method_43470("Failed to create region: " + region.getId()), false);
        }
    }

    /**
     * Admin-only replacement of an existing region. Name, parent and polygons come from the
     * payload, while the children list and any metadata keys the payload does not set are carried
     * over from the stored region.
     */
    private static void handleUpdateRegion(UpdateRegionPayload payload, class_3222 player) {
        // Check permission
        if (!PermissionHelper.hasPermission(player, "ardaregions.admin")) {
            player.method_7353(class_2561.method_43470("§c[ArdaRegions] You don't have permission to perform this action.§r"), false);
            return;
        }

        ServerRegionManager manager = ServerRegionManager.getInstance();
        Region existingRegion = manager.getRegion(payload.id());

        if (existingRegion == null) {
            player.method_7353(class_2561.method_43470("Region not found: " + payload.id()), false);
            return;
        }

        // A new map is built from the stored metadata, so the writes below never go into the map
        // returned by getMetadata. Description, minY and maxY are always overwritten; discoverable
        // only when the payload carries a value, so a null keeps the old flag.
        Map<String, Object> metadata = new HashMap<>(existingRegion.getMetadata());
        metadata.put("description", payload.description());
        if (payload.discoverable() != null) {
            metadata.put("discoverable", payload.discoverable());
        }
        // Store minY and maxY in metadata
        metadata.put("minY", payload.minY());
        metadata.put("maxY", payload.maxY());

        // Update all polygons with the minY/maxY values
        List<Polygon> updatedPolygons = new ArrayList<>();
        // Each polygon keeps its vertices and world but takes the region-wide minY and maxY, so
        // per-polygon heights sent by the client are discarded; a payload with minY 40 and maxY
        // 120 sets every polygon to 40..120.
        for (Polygon polygon : payload.polygons()) {
            Polygon updatedPolygon = new Polygon(
                polygon.getVertices(),
                payload.minY(),
                payload.maxY(),
                polygon.getWorld()
            );
            updatedPolygons.add(updatedPolygon);
        }

        // Children are taken from the stored region rather than the payload, so the children list
        // stays as stored whatever the client sends.
        Region updatedRegion = new Region(
                payload.id(),
                payload.name(),
                updatedPolygons,
                payload.parentId(),
                existingRegion.getChildrenIds(),
                metadata
        );

        boolean success = manager.updateRegion(payload.id(), updatedRegion);

        if (success) {
            player.method_7353(class_2561.method_43470("Region updated: " + payload.name()), false);
            broadcastRegionSync(player.method_5682());
        } else {
            player.method_7353(class_2561.method_43470("Failed to update region: " + payload.id()), false);
        }
    }

    private static void handleDeleteRegion(DeleteRegionPayload payload, class_3222 player) {
        // Check permission
        if (!PermissionHelper.hasPermission(player, "ardaregions.admin")) {
            player.method_7353(class_2561.method_43470("§c[ArdaRegions] You don't have permission to perform this action.§r"), false);
            return;
        }

        ServerRegionManager manager = ServerRegionManager.getInstance();
        // Looked up before deleting so the name is still available for the success message, and so
        // a missing id is reported as not found rather than as a failed delete.
        Region region = manager.getRegion(payload.id());

        if (region == null) {
            player.method_7353(class_2561.method_43470("Region not found: " + payload.id()), false);
            return;
        }

        boolean success = manager.deleteRegion(payload.id());

        if (success) {
            player.method_7353(class_2561.method_43470("Region deleted: " + region.getName()), false);
            broadcastRegionSync(player.method_5682());
        } else {
            player.method_7353(class_2561.method_43470("Failed to delete region: " + payload.id()), false);
        }
    }

    /**
     * Builds the tile-loading task and runs it on the tile pool, so the server thread only
     * receives this call and the final sends. Inside the task, tiles load concurrently and each
     * finished tile is folded into a shared batch. The last partial batch and the in-flight
     * bookkeeping are handled only after every tile has been folded in.
     */
    private static void handleTileRequest(RequestTilePacket packet, class_3222 player) {
        // Process the tile request on the tile pool instead of the server thread
        Runnable task = () -> {
            try {
                ServerTileManager tileManager = ServerTileManager.getInstance();

                // Check if processed tiles exist (the warning is only sent once per player)
                if (!tileManager.hasProcessedTiles()) {
                    // The chat hint goes out once per player UUID, but an empty TILE_DATA packet
                    // is sent for every request made while no processed tiles exist, so the client
                    // still gets an answer. Both are queued on the player's server rather than
                    // sent from the pool thread.
                    String playerKey = player.method_5667().toString();
                    if (!warnedPlayers.contains(playerKey)) {
                        warnedPlayers.add(playerKey);
                        player.method_5682().execute(() -> {
                            player.method_7353(class_2561.method_43470("§c[ArdaRegions] No processed tiles found!§r"), false);
                            player.method_7353(class_2561.method_43470("§ePlease run: /ardaregions processtiles§r"), false);
                            player.method_7353(class_2561.method_43470("§7This will pre-process all tiles for fast loading.§r"), false);
                        });
                    }
                    // Send empty tile packet to client
                    player.method_5682().execute(() -> {
                        TileDataPacket emptyPacket = new TileDataPacket(Collections.emptyList());
                        class_2540 buf = new class_2540(Unpooled.buffer());
                        try {
                            TileDataPacket.write(buf, emptyPacket);
                            ServerPlayNetworking.send(player, RegionPackets.TILE_DATA, buf);
                        } catch (IOException e) {
                            // Ignore
                        }
                    });
                    return;
                }

                // Tiles are available, so the player may be warned again if they disappear
                warnedPlayers.remove(player.method_5667().toString());

                // Collect tiles that need to be loaded (not already in client's cache)
                Set<TileCoord> existingTiles = packet.existingTiles();
                // Centre of the requested rectangle, with integer division truncating toward zero:
                // minTileX -300 and maxTileX 100 give -100, and -3 with 0 gives -1.
                int centerTileX = (packet.minTileX() + packet.maxTileX()) / 2;
                int centerTileZ = (packet.minTileZ() + packet.maxTileZ()) / 2;

                // Track which tiles this player is already loading to avoid duplicate work
                String playerKey = player.method_5667().toString();
                // computeIfAbsent gives every concurrent request from the same player the same
                // set, so a tile claimed by one request is skipped by the next until the first
                // request's cleanup releases it.
                Set<String> loadingTiles = playerLoadingTiles.computeIfAbsent(playerKey, k -> ConcurrentHashMap.newKeySet());

                // Build list of tiles to load, prioritizing by distance from center
                List<TileCoord> tilesToLoad = new ArrayList<>();
                int totalTilesInRange = 0;
                int skippedDuplicates = 0;

                // Clamps the scan to at most MAX_TILES_PER_AXIS tiles per axis, starting half that
                // width before the centre. For x from -300 to 100 with centre -100, the start is
                // max(-300, -164) = -164 and the end min(100, -164 + 127) = -37, which is exactly
                // 128 columns. A rectangle already inside the window is scanned whole, and at most
                // 128 × 128 = 16384 tiles are examined.
                int minTileX = Math.max(packet.minTileX(), centerTileX - MAX_TILES_PER_AXIS / 2);
                int minTileZ = Math.max(packet.minTileZ(), centerTileZ - MAX_TILES_PER_AXIS / 2);
                for (int x = minTileX; x <= Math.min(packet.maxTileX(), minTileX + MAX_TILES_PER_AXIS - 1); x++) {
                    for (int z = minTileZ; z <= Math.min(packet.maxTileZ(), minTileZ + MAX_TILES_PER_AXIS - 1); z++) {
                        totalTilesInRange++;
                        TileCoord coord = new TileCoord(x, z, packet.zoom());
                        String coordKey = coord.getCacheKey();

                        // Filter out tiles that:
                        // 1. Already exist in client cache
                        // 2. Are currently being loaded for this player (avoid duplicate work)
                        if (!existingTiles.contains(coord)) {
                            if (loadingTiles.contains(coordKey)) {
                                skippedDuplicates++;
                                continue;
                            }
                            // Claimed before any loading starts, so the set already holds the key
                            // while the load runs; the cleanup after the whole request releases
                            // every key this request added, whether its tile was found or not.
                            loadingTiles.add(coordKey);
                            tilesToLoad.add(coord);
                        }
                    }
                }

                // Sort tiles by distance from center (load closest tiles first)
                tilesToLoad.sort((a, b) -> {
                    // Manhattan distance from the centre: with centre (0, 0), tile (3, -2) scores
                    // 5 and sorts after (1, 1) at 2. This only sets submission order; completion
                    // order, and so batch contents, still depends on the pool.
                    int distA = Math.abs(a.x() - centerTileX) + Math.abs(a.z() - centerTileZ);
                    int distB = Math.abs(b.x() - centerTileX) + Math.abs(b.z() - centerTileZ);
                    return Integer.compare(distA, distB);
                });

                // Minecraft's packet size limit is 1MB (1,048,576 bytes)
                // Use a safe limit to avoid packet overflow
                final int MAX_PACKET_SIZE = 950_000;
                // Send batches more frequently for quicker feedback to client
                final int SEND_BATCH_SIZE = 25; // Send every 25 tiles for faster feedback
                AtomicInteger tilesSent = new AtomicInteger(0);
                AtomicInteger tilesFound = new AtomicInteger(0);
                AtomicInteger tilesMissing = new AtomicInteger(0);
                AtomicInteger batchCount = new AtomicInteger(0);
                // Use CopyOnWriteArrayList for thread-safe access
                List<TileDataPacket.TileData> accumulatedBatch = new CopyOnWriteArrayList<>();
                // Running byte estimate for accumulatedBatch, reset to 0 each time a batch is
                // handed to sendTileBatch.
                AtomicInteger accumulatedSize = new AtomicInteger(0);

                // Submit all tile loads to thread pool
                List<CompletableFuture<TileDataPacket.TileData>> allFutures = tilesToLoad.stream()
                        .map(coord -> CompletableFuture.supplyAsync(() -> {
                            try {
                                // Runs on a pool thread, one task per tile. A null result or any
                                // exception becomes a null TileData, which the consumer below
                                // counts as missing instead of failing the whole request.
                                ServerTileProcessor.ProcessedTileData processed = tileManager.loadProcessedTile(coord);
                                if (processed == null) {
                                    return null; // Will be counted as missing
                                }

                                // Compress tile data
                                byte[] compressedData = TileDataPacket.TileData.compressData(processed.rgbaData);
                                return new TileDataPacket.TileData(
                                        coord.x(), coord.z(), coord.zoom(),
                                        processed.width, processed.height,
                                        processed.rgbaData, compressedData
                                );
                            } catch (Exception e) {
                                return null; // Will be counted as missing
                            }
                        }, TILE_LOADING_POOL))
                        .collect(Collectors.toList());

                // Completes once every loaded tile has been handled below
                CompletableFuture<Void> allTilesProcessed = CompletableFuture.allOf(
                        allFutures.toArray(new CompletableFuture[0])
                );

                // Process tiles as they complete so they can be sent as soon as they're ready
                for (CompletableFuture<TileDataPacket.TileData> future : allFutures) {
                    // Each consumer stage is folded into allTilesProcessed, so the final flush
                    // waits until every tile has been added to a batch, not merely loaded. Without
                    // this, tiles finishing after the final send would sit in accumulatedBatch and
                    // never go out.
                    allTilesProcessed = CompletableFuture.allOf(allTilesProcessed, future.thenAcceptAsync(tileData -> {
                        // Check if player disconnected
                        if (player.field_13987 == null) {
                            // Clean up tracking
                            if (tileData != null) {
                                // With a null field_13987 the tile is dropped and its key released
                                // at once; null results keep their key until the final cleanup.
                                String playerKeyDisconnected = player.method_5667().toString();
                                Set<String> loadingTilesDisconnected = playerLoadingTiles.get(playerKeyDisconnected);
                                if (loadingTilesDisconnected != null) {
                                    loadingTilesDisconnected.remove(new TileCoord(tileData.x(), tileData.z(), tileData.zoom()).getCacheKey());
                                }
                            }
                            return;
                        }

                        // A null load result, or tile data without pixels, counts as missing and
                        // is not sent; nothing tells the client which tiles were left out.
                        if (tileData == null || tileData.rgbaData() == null) {
                            tilesMissing.incrementAndGet();
                            return;
                        }

                        // The estimate is the compressed length when present, else 60 percent of
                        // the raw length, plus 24 bytes for the tile's header. A 100000-byte raw
                        // tile without compressed data is estimated at 60000 + 24 = 60024 bytes. A
                        // single tile over 950000 is dropped as missing, since no batch could hold
                        // it.
                        tilesFound.incrementAndGet();

                        // Estimate size of this tile when serialized
                        // Use compressed size if available, otherwise estimate
                        int compressedSize = tileData.compressedData() != null
                                ? tileData.compressedData().length
                                : (int)(tileData.rgbaData().length * 0.6); // Estimate 60% compression ratio

                        // Add a fixed allowance for the per-tile header
                        int estimatedTileSize = 24 + compressedSize;

                        // If this single tile is too large, skip it
                        if (estimatedTileSize > MAX_PACKET_SIZE) {
                            tilesMissing.incrementAndGet();
                            return;
                        }

                        // Consumers run on several pool threads; the lock makes the size check,
                        // add, flush and reset one step, which CopyOnWriteArrayList alone does
                        // not. A tile that would push the estimate past 950000 first flushes the
                        // current batch: at 900000 accumulated, a 60024-byte tile triggers a send
                        // and then starts the next batch at 60024. The non-empty condition keeps
                        // an empty batch from being sent.
                        synchronized (accumulatedBatch) {
                            // Check if adding this tile would exceed packet size
                            if (accumulatedSize.get() + estimatedTileSize > MAX_PACKET_SIZE && !accumulatedBatch.isEmpty()) {
                                // Send current batch immediately (it's close to the limit)
                                List<TileDataPacket.TileData> batchToSend = new ArrayList<>(accumulatedBatch);
                                // Copied because sendTileBatch only queues the send on the server
                                // thread, and clear() below would otherwise empty the list before
                                // it is serialized.
                                sendTileBatch(player, batchToSend);

                                batchCount.incrementAndGet();
                                accumulatedBatch.clear();
                                accumulatedSize.set(0);
                            }

                            // Add this tile to accumulated batch
                            accumulatedBatch.add(tileData);
                            accumulatedSize.addAndGet(estimatedTileSize);
                            tilesSent.incrementAndGet();

                            // Check if we should send the batch now (reached batch size limit)
                            if (accumulatedBatch.size() >= SEND_BATCH_SIZE) {
                                // A batch of 25 tiles is sent even when far below the byte limit,
                                // so the client receives tiles in small steps instead of one large
                                // packet.
                                List<TileDataPacket.TileData> batchToSend = new ArrayList<>(accumulatedBatch);
                                sendTileBatch(player, batchToSend);

                                batchCount.incrementAndGet();
                                accumulatedBatch.clear();
                                accumulatedSize.set(0);
                            }
                        }
                    }, TILE_LOADING_POOL));
                }

                // When all tiles are done, send any remaining accumulated tiles
                allTilesProcessed.thenRunAsync(() -> {
                    // Sends the last partial batch under the same lock as the consumers; if
                    // field_13987 is null by now the leftover tiles are not sent.
                    synchronized (accumulatedBatch) {
                        // Send any remaining tiles, unless the player disconnected
                        if (!accumulatedBatch.isEmpty() && player.field_13987 != null) {
                            List<TileDataPacket.TileData> batchToSend = new ArrayList<>(accumulatedBatch);
                            sendTileBatch(player, batchToSend);
                            batchCount.incrementAndGet();
                        }
                    }

                    // Clean up tracking, also after a disconnect, so a player who comes back is sent these tiles
                    if (loadingTiles != null) {
                        // Releases every key this request claimed, whether its tile was sent,
                        // missing or dropped, so a later request can ask for them again; keys
                        // claimed by a concurrent request from the same player stay in the set.
                        for (TileCoord coord : tilesToLoad) {
                            loadingTiles.remove(coord.getCacheKey());
                        }
                        // Remove player entry if no tiles left in tracking
                        if (loadingTiles.isEmpty()) {
                            // The player's entry is dropped once its set is empty, so the map does
                            // not keep one set for every player who ever asked for tiles.
                            playerLoadingTiles.remove(playerKey);
                        }
                    }
                }, TILE_LOADING_POOL);

            } catch (Exception e) {
                // Silently handle errors
            }
        };

        // Both priority and regular requests go to the same pool
        if (packet.priority()) {
            TILE_LOADING_POOL.execute(task);
        } else {
            TILE_LOADING_POOL.execute(task);
        }
    }

    /**
     * Always queues onto the player's server, so serialization and sending happen on the server
     * thread whichever pool thread calls this. field_13987 is checked again when the task runs,
     * because the player may leave between queueing and running. Any write or send error is
     * swallowed and that batch is lost.
     */
    private static void sendTileBatch(class_3222 player, List<TileDataPacket.TileData> batch) {
        // Send on main thread to avoid concurrency issues
        player.method_5682().execute(() -> {
            try {
                // Check if player is still connected
                if (player.field_13987 == null) {
                    return;
                }

                TileDataPacket tilePacket = new TileDataPacket(batch);
                class_2540 buf = new class_2540(Unpooled.buffer());
                TileDataPacket.write(buf, tilePacket);
                ServerPlayNetworking.send(player, RegionPackets.TILE_DATA, buf);
            } catch (Exception e) {
                // Silently handle errors
            }
        });
    }

    /**
     * Every online player gets the complete region map plus their own discovered set. It runs
     * after each successful create, update or delete, so every client's copy matches the server,
     * at a cost of one full payload per online player.
     */
    private static void broadcastRegionSync(MinecraftServer server) {
        ServerRegionManager manager = ServerRegionManager.getInstance();
        Map<String, Region> regions = manager.getAllRegions();

        for (class_3222 player : server.method_3760().method_14571()) {
            Set<String> discoveries = manager.getDiscoveredRegions(player.method_5667());
            RegionDataSyncPayload payload = new RegionDataSyncPayload(regions, discoveries);
            class_2540 buf = new class_2540(Unpooled.buffer());
            RegionDataSyncPayload.write(buf, payload);
            ServerPlayNetworking.send(player, RegionPackets.REGION_DATA_SYNC, buf);
        }
    }

    /**
     * Answers with the single flag from hasProcessedTiles; unlike handleTileRequest it sends no
     * chat hint and leaves the warned-player set alone.
     */
    private static void handleCheckTileAvailability(class_3222 player) {
        ServerTileManager tileManager = ServerTileManager.getInstance();
        boolean available = tileManager.hasProcessedTiles();

        TileAvailabilityPayload payload = new TileAvailabilityPayload(available);
        class_2540 buf = new class_2540(Unpooled.buffer());
        TileAvailabilityPayload.write(buf, payload);
        ServerPlayNetworking.send(player, RegionPackets.TILE_AVAILABILITY, buf);
    }

    /**
     * Public unlike the other handlers, and admin-only. Setup checks run on the calling thread.
     * The bulk processing runs through CompletableFuture.runAsync without an executor, so it uses
     * the common ForkJoinPool rather than the tile pool, and every chat reply from it is queued
     * back onto the player's server.
     */
    public static void handleProcessTilesRequest(ProcessTilesRequestPayload payload, class_3222 player) {
        // Check permission
        if (!PermissionHelper.hasPermission(player, "ardaregions.admin")) {
            player.method_7353(class_2561.method_43470("§c[ArdaRegions] You don't have permission to perform this action.§r"), false);
            return;
        }
        try {
            // Send start message
            player.method_7353(class_2561.method_43470("Starting tile processing... This may take a while."), false);

            // Get tile manager to access BlueMap path
            ServerTileManager tileManager = ServerTileManager.getInstance();

            String bluemapPath = tileManager.getBluemapBasePath();
            // A null or empty path stops here, before any background work starts.
            if (bluemapPath == null || bluemapPath.isEmpty()) {
                player.method_7353(class_2561.method_43470("§cError: BlueMap path not configured!§r"), false);
                return;
            }

            // Output goes to an ardaregions folder under the process working directory, not to the
            // server config directory used for the overlay file.
            File outputDir = new File(System.getProperty("user.dir"), "ardaregions");

            // Process tiles in background thread
            // All processing happens on this background thread, not the server thread
            CompletableFuture.runAsync(() -> {
                try {
                    // Send initial message on server thread
                    player.method_5682().execute(() -> {
                        player.method_7353(class_2561.method_43470("Starting tile processing with maximum resources..."), false);
                    });

                    BulkTileProcessor processor = new BulkTileProcessor(bluemapPath, outputDir);
                    BulkTileProcessor.ProcessingStats stats;
                    try {
                        // The finally releases the processor even when processAllTiles throws; the
                        // exception then reaches the catch below and is reported to the player.
                        stats = processor.processAllTiles();
                    } finally {
                        processor.shutdown();
                    }

                    // Invalidate cache on this background thread
                    ServerTileManager.getInstance().invalidateProcessedTilesCache();

                    // Only send final summary on server thread
                    String message = String.format("§aTile processing complete!§r Processed §e%d§r tiles in §e%.2f§r seconds. Errors: §c%d§r",
                            stats.tilesProcessed, stats.durationMs / 1000.0, stats.errors);

                    // Queued only after processing and cache invalidation have both finished, so
                    // the summary describes the completed run.
                    player.method_5682().execute(() -> {
                        player.method_7353(class_2561.method_43470(message), false);

                        if (stats.tilesProcessed > 0) {
                            // Guarded by tilesProcessed > 0 so an empty run prints no speed line;
                            // 1200 tiles in 30000 ms prints 30.00 seconds and 40.0 tiles/second.
                            double tilesPerSecond = (stats.tilesProcessed / (stats.durationMs / 1000.0));
                            player.method_7353(class_2561.method_43470(
                                    String.format("Processing speed: §e%.1f§r tiles/second", tilesPerSecond)), false);
                        }
                    });

                } catch (Exception e) {
                    // Built on the worker thread from the exception message, then shown on the
                    // server thread.
                    String errorMsg = "§cError processing tiles: " + e.getMessage() + "§r";
                    player.method_5682().execute(() -> {
                        player.method_7353(class_2561.method_43470(errorMsg), false);
                    });
                }
            });

        } catch (Exception e) {
            // Covers failures during setup on the calling thread only; errors inside the
            // background task are handled by its own catch.
            player.method_7353(class_2561.method_43470("§cError: " + e.getMessage() + "§r"), false);
        }
    }

    /**
     * A null target resets the requester's own progress with no permission check, while a named
     * target needs ardaregions.admin. Both paths run ResetProgressCommand, so the same code serves
     * typed commands and this packet.
     */
    private static void handleResetProgressRequest(ResetProgressRequestPayload payload, class_3222 player) {
        // Create a server command source for the player to reuse existing command logic
        class_2168 source = player.method_5682().method_3739()
                .method_9232(player)
                .method_9227(player.method_51469());

        if (payload.targetPlayer() == null) {
            // Reset own progress
            ResetProgressCommand.executeResetSelf(source);
        } else {
            // Reset another player's progress (requires admin permission)
            if (!PermissionHelper.hasPermission(player, "ardaregions.admin")) {
                player.method_7353(class_2561.method_43470("§c[ArdaRegions] You don't have permission to reset other players' progress.§r"), false);
                return;
            }
            ResetProgressCommand.executeResetOther(source, payload.targetPlayer());
        }
    }

    /**
     * Checks whatever permission string the client names and echoes its requestId, so the client
     * can match each answer to its request when several checks are outstanding.
     */
    private static void handlePermissionCheckRequest(PermissionCheckPayload payload, class_3222 player) {
        boolean hasPermission = PermissionHelper.hasPermission(player, payload.permission());
        PermissionCheckResponsePayload response = new PermissionCheckResponsePayload(hasPermission, payload.requestId());
        class_2540 buf = new class_2540(Unpooled.buffer());
        PermissionCheckResponsePayload.write(buf, response);
        ServerPlayNetworking.send(player, RegionPackets.PERMISSION_CHECK_RESPONSE, buf);
    }
}
