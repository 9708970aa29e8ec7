/*
 * Drives the server side of the mod end to end through TestHost: each test starts a host in a
 * temporary folder, joins one player at a time, sends the same payloads a client would, pumps the
 * host, and then checks chat lines, packets sent back, events and ServerRegionManager state.
 * Regions and discoveries are read through the manager's singleton, so each check sees whichever
 * host was started last. Several tests stop and start a host on the same folder to prove that data
 * written by one run is loaded by the next.
 */
package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mc.ardacraft.ardaregions.api.ArdaRegionsAPI;
import mc.ardacraft.ardaregions.api.ArdaRegionsApiEntrypoint;
import mc.ardacraft.ardaregions.api.IRegionAPI;
import mc.ardacraft.ardaregions.api.data.ApiRegion;
import mc.ardacraft.ardaregions.api.event.RegionCreatedEvent;
import mc.ardacraft.ardaregions.api.event.RegionDeletedEvent;
import mc.ardacraft.ardaregions.api.event.RegionDiscoveredEvent;
import mc.ardacraft.ardaregions.api.event.RegionUpdatedEvent;
import mc.ardacraft.ardaregions.data.JsonRegionDataSource;
import mc.ardacraft.ardaregions.data.Point2D;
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
import mc.ardacraft.ardaregions.util.TileCoord;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** The server-side jobs, each run through the mod as the stand-in host starts it. */
class ServerJobsTest {

    /** Declared as an arda-regions:api entrypoint in the test fabric.mod.json. */
    public static class ApiUser implements ArdaRegionsApiEntrypoint {
        /**
         * Set by onApiReady when the mod starts; static because the entrypoint instance is built
         * by the loader rather than by the test.
         */
        static ArdaRegionsAPI received;

        /**
         * Stores the API handed over at startup so the API test can compare it with
         * ArdaRegionsAPI.getInstance().
         */
        @Override
        public void onApiReady(ArdaRegionsAPI api) {
            received = api;
        }
    }

    /**
     * Builds an axis-aligned square from (x, z) to (x + size, z + size) in the overworld with a Y
     * span of -64 to 320; square(0, 0, 100) gives corners (0,0), (100,0), (100,100), (0,100).
     */
    static Polygon square(double x, double z, double size) {
        return new Polygon(List.of(new Point2D(x, z), new Point2D(x + size, z), new Point2D(x + size, z + size),
                new Point2D(x, z + size)), -64, 320, "minecraft:overworld");
    }

    /**
     * Sends a create request for a discoverable 100-block square named "Name of " + id and
     * described as "About " + id, with a Y range of 0 to 100, then pumps so the handler has run
     * before the caller asserts.
     */
    static void create(TestHost host, String id, String parentId) {
        host.send(RegionPackets.CREATE_REGION, buf -> CreateRegionPayload.write(buf, new CreateRegionPayload(
                id, "Name of " + id, parentId, "About " + id, List.of(square(0, 0, 100)), 0, 100, true)));
        host.pump();
    }

    /**
     * Sends an update that renames the region to "New " + id, shrinks it to a 50-block square,
     * turns discovery off and sets the Y range to 10 to 20; the tests read false back as the
     * "discoverable" metadata and 20 as the polygon's max Y.
     */
    static void update(TestHost host, String id, String parentId) {
        host.send(RegionPackets.UPDATE_REGION, buf -> UpdateRegionPayload.write(buf, new UpdateRegionPayload(
                id, "New " + id, parentId, "Changed", List.of(square(0, 0, 50)), false, 10, 20)));
        host.pump();
    }

    static void delete(TestHost host, String id) {
        host.send(RegionPackets.DELETE_REGION, buf -> DeleteRegionPayload.write(buf, new DeleteRegionPayload(id)));
        host.pump();
    }

    /**
     * Reports a discovery of regionId by the current player, stamped with the current time.
     */
    static void discover(TestHost host, String regionId) {
        host.send(RegionPackets.DISCOVERY_NOTIFICATION, buf -> DiscoveryNotificationPayload.write(buf,
                new DiscoveryNotificationPayload(regionId, System.currentTimeMillis())));
        host.pump();
    }

    static Region region(String id) {
        return ServerRegionManager.getInstance().getRegion(id);
    }

    /**
     * Returns the newest chat line sent to the player; an empty message list makes get(-1) throw.
     */
    static String lastChat(class_3222 player) {
        return player.messages.get(player.messages.size() - 1);
    }

    /**
     * Decodes the most recent region sync packet, so assertions see the state after the latest
     * change; it throws if no sync has been sent yet.
     */
    static RegionDataSyncPayload lastSync(TestHost host) {
        List<TestHost.Packet> syncs = host.received(RegionPackets.REGION_DATA_SYNC);
        return RegionDataSyncPayload.read(syncs.get(syncs.size() - 1).buf());
    }

    @Test
    void serverStartLoadsRegionsAndCopiesLegacyDatabase(@TempDir Path dir) throws IOException {
        TestHost first = TestHost.start(dir.resolve("old"));
        first.join("Admin", true);
        create(first, "shire", null);
        // Bree is added straight through the manager rather than by packet, so the long metadata
        // value must survive storage without a client round trip.
        ServerRegionManager.getInstance().createRegion(new Region("bree", "Bree", List.of(square(0, 0, 10)), null,
                List.of(), Map.of("foundedAt", 1_700_000_000_000L)));
        first.stop();

        // A fresh start on the same folder must load both regions from the world database written
        // by the first run.
        TestHost restarted = TestHost.start(dir.resolve("old"));
        assertEquals("Name of shire", region("shire").getName());
        assertEquals(1_700_000_000_000L, region("bree").getMetadata("foundedAt"));
        restarted.stop();

        // A database left in the legacy config folder is copied into a world that has none
        Path legacyDb = dir.resolve("new/config/ardaregions/db");
        Files.createDirectories(legacyDb);
        // The database file from the first run is placed in the legacy config location of a folder
        // that has no world database yet.
        Files.copy(dir.resolve("old/world/ardaregions/db/ardaregions.mv.db"), legacyDb.resolve("ardaregions.mv.db"));
        TestHost migrated = TestHost.start(dir.resolve("new"));
        // Startup is expected to place a copy in the world folder and load shire from it.
        assertTrue(Files.exists(dir.resolve("new/world/ardaregions/db/ardaregions.mv.db")));
        assertNotNull(region("shire"));
        migrated.stop();
    }

    @Test
    void adminCreatesUpdatesAndDeletesRegions(@TempDir Path dir) {
        // Events are recorded as strings so the final assertion checks both which events fired and
        // their order.
        List<String> events = new ArrayList<>();
        RegionCreatedEvent.EVENT.register(created -> events.add("created " + created.getId()));
        RegionUpdatedEvent.EVENT.register((old, updated) -> events.add("updated " + old.getName() + " -> " + updated.getName()));
        RegionDeletedEvent.EVENT.register(id -> events.add("deleted " + id));
        TestHost host = TestHost.start(dir);
        class_3222 admin = host.join("Admin", true);

        // "a" iterates before "b" in a HashMap, so the child is saved before its parent
        create(host, "b", null);
        // Creating a child with an existing parent also adds the child's id to the parent's
        // children list.
        create(host, "a", "b");
        assertEquals("Region created: Name of a", lastChat(admin));
        assertEquals(List.of("a"), region("b").getChildrenIds());
        assertEquals("About a", lastSync(host).regions().get("a").getDescription());
        // Passing a null parent detaches "a", so "b" loses it as a child.
        update(host, "a", null);
        assertEquals("Region updated: New a", lastChat(admin));
        assertEquals(List.of(), region("b").getChildrenIds());
        assertEquals(false, region("a").getMetadata("discoverable"));
        assertEquals(20, region("a").getPolygons().get(0).getMaxY());
        // Reattaching before the stop means the restarted host must rebuild the parent link and
        // children list from storage even though the child sorts first.
        update(host, "a", "b");
        host.stop();

        TestHost restarted = TestHost.start(dir);
        restarted.join("Admin", true);
        assertEquals("b", region("a").getParentId());
        assertEquals(List.of("a"), region("b").getChildrenIds());
        // Deleting the child removes it from its parent's children list and from the next sync
        // sent to clients.
        delete(restarted, "a");
        assertEquals("Region deleted: New a", lastChat(restarted.player));
        assertEquals(List.of(), region("b").getChildrenIds());
        assertEquals(Set.of("b"), lastSync(restarted).regions().keySet());
        restarted.stop();

        TestHost again = TestHost.start(dir);
        assertNull(region("a"));
        assertNotNull(region("b"));
        again.stop();
        // Four changes produce five events: two creations, the rename from "Name of a" to "New a",
        // a second update where the name stays "New a" because update always sets "New " + id, and
        // the deletion.
        assertEquals(List.of("created b", "created a", "updated Name of a -> New a", "updated New a -> New a", "deleted a"), events);
    }

    @Test
    void invalidRegionChangesAreRefused(@TempDir Path dir) {
        TestHost host = TestHost.start(dir);
        // A player joined without admin rights gets the permission error, and nothing is created.
        class_3222 player = host.join("Player", false);
        create(host, "shire", null);
        assertEquals("§c[ArdaRegions] You don't have permission to perform this action.§r", lastChat(player));
        assertNull(region("shire"));
        host.leave();

        class_3222 admin = host.join("Admin", true);
        create(host, "shire", null);
        create(host, "hobbiton", "shire");
        // A second create with an id that already exists is refused.
        create(host, "shire", null);
        assertEquals("Failed to create region: shire", lastChat(admin));
        // A parent id that does not exist is refused.
        create(host, "bree", "nowhere");
        assertEquals("Failed to create region: bree", lastChat(admin));
        // Making shire a child of hobbiton, which is already shire's child, would form a loop and
        // is refused.
        update(host, "shire", "hobbiton");
        assertEquals("Failed to update region: shire", lastChat(admin));
        // Deleting shire is refused while hobbiton is still its child.
        delete(host, "shire");
        assertEquals("Failed to delete region: shire", lastChat(admin));
        // After all the refusals only the two regions created successfully remain.
        assertEquals(Set.of("shire", "hobbiton"), ServerRegionManager.getInstance().getAllRegions().keySet());
        host.stop();
    }

    @Test
    void joiningPlayerReceivesRegionsDiscoveriesAndOverlayConfig(@TempDir Path dir) throws IOException {
        TestHost host = TestHost.start(dir);
        host.join("Admin", true);
        create(host, "shire", null);
        // With no overlay file in the config folder, joining sends no overlay config.
        assertTrue(host.received(RegionPackets.MAP_OVERLAY_CONFIG).isEmpty());
        discover(host, "shire");
        UUID id = host.player.method_5667();
        host.leave();

        // The overlay file is written only after the first session, so the rejoin below is the
        // first join that can pick it up.
        Files.createDirectories(dir.resolve("config/ardaregions/server"));
        Files.writeString(dir.resolve("config/ardaregions/server/map-overlay.json"),
                "{\"imagePath\": \"middle-earth.png\", \"worldSize\": 1000, \"worldX\": -500, \"worldZ\": -400}");
        host.received.clear();
        // Rejoining with the saved UUID makes the server treat this as the same player, so the
        // earlier discovery of shire is included in the sync.
        host.join("Admin", true, id);
        RegionDataSyncPayload sync = lastSync(host);
        assertEquals(Set.of("shire"), sync.regions().keySet());
        assertEquals(Set.of("shire"), sync.discoveredRegions());
        MapOverlayConfigPayload overlay = MapOverlayConfigPayload.read(host.received(RegionPackets.MAP_OVERLAY_CONFIG).get(0).buf());
        assertEquals("middle-earth.png", overlay.imagePath());
        assertEquals(-400.0, overlay.worldZ());
        host.stop();
    }

    @Test
    void discoveriesAreRecordedOnceAndSurviveRestarts(@TempDir Path dir) {
        List<String> discovered = new ArrayList<>();
        // Records only region ids, so a repeated or rejected discovery would show up as an extra
        // entry.
        RegionDiscoveredEvent.EVENT.register((playerId, regionId) -> discovered.add(regionId));
        TestHost host = TestHost.start(dir);
        host.join("Admin", true);
        create(host, "shire", null);
        create(host, "bree", null);
        UUID id = host.player.method_5667();
        discover(host, "shire");
        // A second report of the same region fires no event and sends no update.
        discover(host, "shire");
        // A report for a region that does not exist is ignored.
        discover(host, "mordor");
        assertEquals(List.of("shire"), discovered);
        List<TestHost.Packet> updates = host.received(RegionPackets.DISCOVERY_UPDATE);
        // Exactly one discovery update went out, for the single new discovery.
        assertEquals(1, updates.size());
        assertEquals(Set.of("shire"), DiscoveryUpdatePayload.read(updates.get(0).buf()).discoveredRegions());
        host.leave();

        // Another admin's edit rewrites the regions while the discoverer is away
        host.join("Other", true);
        update(host, "bree", null);
        host.stop();

        // Discoveries must still be present after the restart even though the region data was
        // rewritten in between.
        TestHost restarted = TestHost.start(dir);
        restarted.join("Admin", true, id);
        assertEquals(Set.of("shire"), lastSync(restarted).discoveredRegions());
        restarted.stop();
    }

    /**
     * Writes a 501 by 1002 PNG in the tiles folder where only the top 501 rows are filled with
     * opaque rgb, since 0xFF000000 is ORed into the alpha byte; the lower half is left
     * transparent.
     */
    static void writeBlueMapTile(Path mapDir, String path, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(501, 1002, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 501; x++) {
            for (int y = 0; y < 501; y++) {
                image.setRGB(x, y, 0xFF000000 | rgb);
            }
        }
        File file = mapDir.resolve("tiles").resolve(path).toFile();
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    /**
     * Asks for tiles over x from minX to maxX with the other request values held fixed, skipping
     * those in existing, and waits for a new tile reply.
     */
    static List<TileDataPacket.TileData> requestTiles(TestHost host, int minX, int maxX, Set<TileCoord> existing) throws IOException {
        // The packet count is taken before sending so the reply read below is the first one after
        // this request, not an older one.
        int before = host.received(RegionPackets.TILE_DATA).size();
        host.send(RegionPackets.REQUEST_TILES, buf -> RequestTilePacket.write(buf,
                new RequestTilePacket(minX, maxX, 0, 0, 1, existing, true)));
        // The reply can arrive after several pumps, so the wait repeats until a new tile packet
        // shows up or the limit of 5000 is reached.
        assertTrue(host.pumpUntil(() -> host.received(RegionPackets.TILE_DATA).size() > before, 5000));
        return TileDataPacket.read(host.received(RegionPackets.TILE_DATA).get(before).buf()).tiles();
    }

    /**
     * Sends an empty availability check and decodes the newest answer.
     */
    static boolean tilesAvailable(TestHost host) {
        host.send(RegionPackets.CHECK_TILE_AVAILABILITY, buf -> { });
        host.pump();
        List<TestHost.Packet> answers = host.received(RegionPackets.TILE_AVAILABILITY);
        return TileAvailabilityPayload.read(answers.get(answers.size() - 1).buf()).available();
    }

    @Test
    void blueMapTilesAreProcessedAndServed(@TempDir Path dir) throws Exception {
        Path mapDir = dir.resolve("bluemap/web/maps/world");
        // Three source tiles are written, so the processing report below expects a count of 3.
        writeBlueMapTile(mapDir, "1/x0/z0.png", 0x112233);
        writeBlueMapTile(mapDir, "1/x1/z0.png", 0x445566);
        // This tile sits in a nested folder; the test expects it to be written out as
        // "ardaregions/tiles/2/-12_3.png".
        writeBlueMapTile(mapDir, "2/x-1/2/z3.png", 0x778899);
        TestHost host = TestHost.start(dir);
        class_3222 admin = host.join("Admin", true);

        // Before processing, availability is false and a tile request returns an empty list.
        assertFalse(tilesAvailable(host));
        assertEquals(List.of(), requestTiles(host, 0, 1, Set.of()));
        // A second request while nothing is processed must not repeat the warning, which is why
        // the count below is 1.
        requestTiles(host, 0, 1, Set.of());
        assertEquals(1, admin.messages.stream().filter(m -> m.contains("No processed tiles found!")).count());

        // Processing runs in the background; completion is detected by the final "Processing
        // speed" line, and the line before it carries the tile count.
        host.command("ardaregions processtiles");
        assertTrue(host.pumpUntil(() -> lastChat(admin).startsWith("Processing speed"), 10000));
        assertTrue(admin.messages.get(admin.messages.size() - 2).contains("Processed §e3§r tiles"));
        assertTrue(Files.exists(dir.resolve("ardaregions/tiles/2/-12_3.png")));
        assertTrue(tilesAvailable(host));

        List<TileDataPacket.TileData> tiles = requestTiles(host, 0, 1, Set.of());
        assertEquals(Set.of(0, 1), tiles.stream().map(TileDataPacket.TileData::x).collect(java.util.stream.Collectors.toSet()));
        // Each served tile carries raw RGBA for 256 by 256 pixels, four bytes per pixel, or 262144
        // bytes.
        byte[] rgba = tiles.stream().filter(tile -> tile.x() == 1).findFirst().orElseThrow().rgbaData();
        assertEquals(256 * 256 * 4, rgba.length);
        // The first pixel of tile x=1 comes from 0x445566 with full alpha, giving bytes 0x44,
        // 0x55, 0x66, 0xFF.
        assertArrayEquals(new byte[] {0x44, 0x55, 0x66, (byte) 0xFF}, java.util.Arrays.copyOfRange(rgba, 0, 4));
        // Listing tile (0, 0, 1) as already held leaves only the tile at x=1 in the reply.
        assertEquals(List.of(1), requestTiles(host, 0, 1, Set.of(new TileCoord(0, 0, 1))).stream().map(TileDataPacket.TileData::x).toList());

        int messages = admin.messages.size();
        // Processing can also be started by packet; the wait needs more than two new messages
        // ending in a "Processing speed" line, so a full second run is seen.
        host.send(RegionPackets.REQUEST_PROCESS_TILES, buf -> ProcessTilesRequestPayload.write(buf, new ProcessTilesRequestPayload()));
        assertTrue(host.pumpUntil(() -> admin.messages.size() > messages + 2 && lastChat(admin).startsWith("Processing speed"), 10000));
        host.stop();
    }

    @Test
    void progressIsResetForOneselfOrByAnAdmin(@TempDir Path dir) throws Exception {
        TestHost host = TestHost.start(dir);
        host.join("Admin", true);
        create(host, "shire", null);
        host.leave();
        class_3222 player = host.join("Player", false);
        discover(host, "shire");
        // A player may clear their own discoveries by command, and the server then sends an empty
        // discovery update.
        host.command("ardaregions resetprogress");
        assertEquals(Set.of(), ServerRegionManager.getInstance().getDiscoveredRegions(player.method_5667()));
        List<TestHost.Packet> updates = host.received(RegionPackets.DISCOVERY_UPDATE);
        assertEquals(Set.of(), DiscoveryUpdatePayload.read(updates.get(updates.size() - 1).buf()).discoveredRegions());

        discover(host, "shire");
        // A request with a null name resets the sender's own progress.
        host.send(RegionPackets.REQUEST_RESET_PROGRESS, buf -> ResetProgressRequestPayload.write(buf, new ResetProgressRequestPayload(null)));
        host.pump();
        assertEquals(Set.of(), ServerRegionManager.getInstance().getDiscoveredRegions(player.method_5667()));

        discover(host, "shire");
        // Naming a player is treated as resetting someone else, even when it is the sender's own
        // name, so a non-admin is refused and keeps the discovery.
        host.send(RegionPackets.REQUEST_RESET_PROGRESS, buf -> ResetProgressRequestPayload.write(buf, new ResetProgressRequestPayload("Player")));
        host.pump();
        assertEquals("§c[ArdaRegions] You don't have permission to reset other players' progress.§r", lastChat(player));
        assertEquals(Set.of("shire"), ServerRegionManager.getInstance().getDiscoveredRegions(player.method_5667()));
        host.leave();

        // The player is still in the world while an admin resets them by name
        host.server.method_3760().add(player);
        host.join("Admin", true);
        // An admin can reset another player by name while that player is in the player list.
        host.command("ardaregions resetprogress Player");
        assertEquals(Set.of(), ServerRegionManager.getInstance().getDiscoveredRegions(player.method_5667()));
        host.stop();
    }

    @Test
    void permissionCheckIsAnsweredWithTheSameRequestId(@TempDir Path dir) {
        TestHost host = TestHost.start(dir);
        // The same check runs once as an admin and once as a plain player, so allowed must follow
        // the op flag each time.
        for (boolean op : new boolean[] {true, false}) {
            host.join(op ? "Admin" : "Player", op);
            host.send(RegionPackets.REQUEST_PERMISSION_CHECK, buf -> PermissionCheckPayload.write(buf, new PermissionCheckPayload("ardaregions.admin", 42)));
            host.pump();
            List<TestHost.Packet> answers = host.received(RegionPackets.PERMISSION_CHECK_RESPONSE);
            PermissionCheckResponsePayload answer = PermissionCheckResponsePayload.read(answers.get(answers.size() - 1).buf());
            // The request id is echoed back so a client can match the answer to its question.
            assertEquals(42, answer.requestId());
            assertEquals(op, answer.allowed());
            host.leave();
        }
        host.stop();
    }

    @Test
    void apiAnswersFromLiveRegionsAndDiscoveries(@TempDir Path dir) {
        TestHost host = TestHost.start(dir);
        // The entrypoint must have been handed the same API object the static accessor returns.
        assertSame(ArdaRegionsAPI.getInstance(), ApiUser.received);
        host.join("Admin", true);
        create(host, "eriador", null);
        create(host, "shire", "eriador");
        discover(host, "shire");
        UUID id = host.player.method_5667();

        IRegionAPI regions = ArdaRegionsAPI.getInstance().getRegionAPI();
        assertEquals("Name of shire", regions.getRegion("shire").map(ApiRegion::getName).orElse(null));
        assertEquals(2, regions.getAllRegions().size());
        assertEquals(2, regions.getRegionsByWorld("minecraft:overworld").size());
        assertEquals(List.of("shire"), regions.getChildRegions("eriador").stream().map(ApiRegion::getId).toList());
        assertEquals("eriador", regions.getParentRegion("shire").map(ApiRegion::getId).orElse(null));
        assertTrue(regions.regionExists("eriador"));
        // The point (50, 50) lies inside the 0 to 100 square, and y 64 is within the Y range of 0
        // to 100 set by create.
        assertTrue(regions.isPointInRegion("shire", 50, 50, 64, "minecraft:overworld"));
        // A world name with an extra prefix before "minecraft:overworld" still matches the
        // region's world.
        assertTrue(regions.isPointInRegion("shire", 50, 50, 64, "server1:minecraft:overworld"));
        // y 101 is above the top of the Y range, and x 150 below lies outside the square.
        assertFalse(regions.isPointInRegion("shire", 50, 50, 101, "minecraft:overworld"));
        assertFalse(regions.isPointInRegion("shire", 150, 50, 64, "minecraft:overworld"));
        // Child id lists returned through the API cannot be changed by callers.
        assertThrows(UnsupportedOperationException.class, () -> regions.getRegion("shire").get().getChildrenIds().add("x"));

        var exploration = ArdaRegionsAPI.getInstance().getExplorationAPI();
        assertEquals(Set.of("shire"), exploration.getDiscoveredRegions(id));
        assertTrue(exploration.hasDiscovered(id, "shire"));
        assertEquals(1, exploration.getDiscoveryCount(id));
        assertEquals(List.of("shire"), exploration.getDiscoveredRegionsAsObjects(id).stream().map(ApiRegion::getId).toList());
        List<String> heard = new ArrayList<>();
        // Listeners added through the API hear deletions made by packet.
        ArdaRegionsAPI.getInstance().getRegionDeletedEvent().register(heard::add);
        delete(host, "shire");
        assertEquals(List.of("shire"), heard);
        host.stop();
    }

    @Test
    void jsonDataSourceSavesAndLoadsTheSameRegions(@TempDir Path dir) throws IOException {
        JsonRegionDataSource source = new JsonRegionDataSource(dir.resolve("data/regions.json").toFile());
        // The metadata mixes a string, a boolean, an int and a long so the round trip can check
        // that each keeps its Java type.
        Region parent = new Region("eriador", "Eriador", List.of(square(-10, -10, 20)), null, List.of("shire"),
                Map.of("description", "West", "discoverable", false, "minY", -64, "foundedAt", 1_700_000_000_000L));
        // The second polygon starts at a fractional x of 10.5 so the test can check that decimals
        // are kept.
        Region child = new Region("shire", "Shire", List.of(square(0, 0, 5), square(10.5, 0, 5)), "eriador", List.of(), Map.of());
        source.saveRegions(Map.of("eriador", parent, "shire", child));

        Map<String, Region> loaded = new JsonRegionDataSource(dir.resolve("data/regions.json").toFile()).loadRegions();
        assertEquals(Set.of("eriador", "shire"), loaded.keySet());
        assertEquals("West", loaded.get("eriador").getDescription());
        assertEquals(false, loaded.get("eriador").getMetadata("discoverable"));
        // -64 must come back as an Integer and the timestamp as a Long; a single numeric type for
        // both would fail one of these equality checks.
        assertEquals(-64, loaded.get("eriador").getMetadata("minY"));
        assertEquals(1_700_000_000_000L, loaded.get("eriador").getMetadata("foundedAt"));
        assertEquals(List.of("shire"), loaded.get("eriador").getChildrenIds());
        assertEquals("eriador", loaded.get("shire").getParentId());
        Polygon second = loaded.get("shire").getPolygons().get(1);
        // The world name and Y bounds set by square must be read back for every polygon, not only
        // the first.
        assertEquals(10.5, second.getVertices().get(0).x);
        assertEquals("minecraft:overworld", second.getWorld());
        assertEquals(320, second.getMaxY());

        // A file that cannot be read is not taken for an empty one
        Files.writeString(dir.resolve("data/regions.json"), "{\"regions\": {\"eriador\": {\"name\": ");
        assertThrows(RuntimeException.class, source::loadRegions);
    }
}
