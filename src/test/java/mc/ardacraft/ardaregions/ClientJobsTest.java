/*
 * Drives the client through input lines and ticks, then checks the outcome in client state, server
 * state and the pixels of rendered frames. startGame writes two source tiles and a solid overlay
 * image before the game starts, so later checks can recognise them by colour. closeScreen presses
 * escape after each test so the next one starts with no screen open. The toScreen and toWorld
 * helpers map between world and screen coordinates through the map's viewport, so clicks and pixel
 * reads land on chosen world points. The last tests call the region, polygon, zoom and tile-cache
 * code directly, with no input.
 */
package mc.ardacraft.ardaregions;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mc.ardacraft.ardaregions.api.event.ClientDiscoveryPopupEvent;
import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.cache.ClientTileCache;
import mc.ardacraft.ardaregions.client.network.ClientRegionNetworking;
import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;
import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils;
import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils.ZoomLevel;
import mc.ardacraft.ardaregions.client.screen.widget.RegionDetailsPanel;
import mc.ardacraft.ardaregions.client.util.RegionUtils;
import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.math.PolygonUtils;
import mc.ardacraft.ardaregions.server.ServerRegionManager;
import mc.ardacraft.ardaregions.util.TileCoord;

import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3222;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.client.main.Main;

/**
 * The client-side jobs, played through the stand-in game as a user types them (Main.input), one
 * game for the whole class. The map opens centred on the overlay (world -100..100, so about one
 * block per pixel with (0, 0) at the map's centre). Tests use their own regions and places:
 * those near the origin belong to the editor test; by name "Arnor" is the first root of the region
 * list and "Zz26" the last. Only the tiles test processes tiles.
 */
class ClientJobsTest {
    /**
     * Opaque ARGB values, so they compare directly with getRGB on a rendered frame; the tile
     * colours go to writeBlueMapTile with the alpha byte masked off.
     */
    static final int OVERLAY = 0xFF3366CC, TILE_0_0 = 0xFFCC3333, TILE_M1_0 = 0xFF33CC33, WHITE = 0xFFFFFFFF;

    /**
     * Static, so JUnit makes one directory for the whole class and the game started in startGame
     * lives in it for every test.
     */
    @TempDir
    static Path dir;
    static Path overlayJson;

    @BeforeAll
    static void startGame() throws IOException {
        // Two zoom-1 source tiles, at (0, 0) and (-1, 0); the tiles test expects exactly these 2
        // to be processed.
        Path mapDir = dir.resolve("bluemap/web/maps/world");
        ServerJobsTest.writeBlueMapTile(mapDir, "1/x0/z0.png", TILE_0_0 & 0xFFFFFF);
        ServerJobsTest.writeBlueMapTile(mapDir, "1/x-1/z0.png", TILE_M1_0 & 0xFFFFFF);
        // openMap rewrites this file before each opening; the toggle test reads it back to see the
        // saved state.
        overlayJson = dir.resolve("config/ardaregions/client/map-overlay.json");
        BufferedImage overlay = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // i % 64 and i / 64 walk the image row by row, so all 4096 pixels are OVERLAY and any
        // point inside the overlay reads that colour.
        for (int i = 0; i < 64 * 64; i++) {
            overlay.setRGB(i % 64, i / 64, OVERLAY);
        }
        // The directory must exist before ImageIO.write creates the image file in it.
        Files.createDirectories(overlayJson.getParent());
        ImageIO.write(overlay, "png", overlayJson.resolveSibling("overlay.png").toFile());
        // The tiles and overlay image are written before the game starts.
        Main.start(dir.toFile(), 4);
        tick(2);
    }

    @AfterEach
    void closeScreen() {
        // At most five presses, so a screen that does not close cannot loop forever; it stops as
        // soon as no screen is open, which also covers stacked popups or dropdowns.
        for (int i = 0; i < 5 && mc().field_1755 != null; i++) {
            in("esc");
        }
    }

    @AfterAll
    static void stopGame() {
        Main.shutdown();
    }

    // ---- driving the game -------------------------------------------------------------------

    static void in(String... lines) {
        for (String line : lines) {
            Main.input(line);
        }
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            Main.tick();
        }
    }

    /** Ticks until done (work on other threads: tile processing and loading), at most 10 s. */
    static boolean tickUntil(BooleanSupplier done) {
        // Wall-clock deadline of 10 s; each pass runs one tick, so the wait gives the worker
        // threads time while the game keeps ticking.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            tick(1);
        }
        // Checked once more after the loop, so a condition that turns true on the last tick still
        // counts.
        return done.getAsBoolean();
    }

    static class_310 mc() {
        return class_310.method_1551();
    }

    static void click(double x, double y) {
        // Press and release at the same point, with no movement between, so a widget sees one
        // complete click.
        in("click " + x + " " + y, "release " + x + " " + y);
    }

    static void click(class_339 widget) {
        // Centre by integer division: a widget at x 100, 51 wide, is clicked at x 125.
        click(widget.method_46426() + widget.method_25368() / 2, widget.method_46427() + widget.method_25364() / 2);
    }

    static void setText(class_342 field, String text) {
        click(field);
        in("key 269");
        // The length is read once, before the loop, so key 259 is sent once per character the
        // field held when it was clicked.
        for (int i = field.method_1882().length(); i > 0; i--) {
            in("key 259");
        }
        in("type " + text);
    }

    /** Turns the wheel over the details panel: positive up, negative down. */
    static void scrollPanel(int notches) {
        // (500, 200) is a point over the details panel, so the wheel scrolls the panel rather than
        // zooming the map.
        in("scroll 500 200 " + notches);
    }

    static RegionMapScreen openMap() {
        // Corner -100 with size 200 puts the overlay on -100..100, the area the class's
        // coordinates assume.
        return openMap(-100);
    }

    /** Opens the map with the 200-block overlay switched on at (corner, corner): the map opens centred on it. */
    static RegionMapScreen openMap(int corner) {
        try {
            // Written before every opening, so the overlay is on even if an earlier test switched
            // it off and saved that.
            Files.writeString(overlayJson, "{\"enabled\": true, \"imagePath\": \"overlay.png\", \"worldSize\": 200, \"worldX\": "
                    + corner + ", \"worldZ\": " + corner + "}");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        in("/regionmap");
        // One tick for the command to open the screen; assertInstanceOf fails the test if a
        // different screen or none is open.
        tick(1);
        return assertInstanceOf(RegionMapScreen.class, mc().field_1755);
    }

    static RegionMapScreen screen() {
        // Unchecked cast: callers use it only while the map screen is open.
        return (RegionMapScreen) mc().field_1755;
    }

    static RegionDetailsPanel panel() {
        try {
            // The panel is a private field of RegionMapScreen, read by reflection; if the field is
            // renamed this throws IllegalStateException.
            Field field = RegionMapScreen.class.getDeclaredField("regionDetailsPanel");
            field.setAccessible(true);
            return (RegionDetailsPanel) field.get(screen());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {mapX, mapY, mapWidth, mapHeight}: between the list and the details panel. */
    static int[] mapBounds() {
        RegionMapScreen s = screen();
        // The last argument is the width to the right of the panel's left edge, so the map fills
        // the space between the list and the panel.
        return MapCoordinateUtils.calculateMapBounds(s.field_22789, s.field_22790, s.getLeftMargin(), s.field_22789 - panel().getX());
    }

    /** Where a world point is on the screen, from the map's viewport. */
    static double[] toScreen(double x, double z) {
        double[] view = screen().getViewportBounds();
        int[] map = mapBounds();
        // Linear map from the viewport {minX, maxX, minZ, maxZ} to the map rectangle: with view
        // -100..100 and a map 200 px wide starting at x 50, world x 0 lands at 50 + 100 * 200 /
        // 200 = 150.
        return new double[]{map[0] + (x - view[0]) * map[2] / (view[1] - view[0]), map[1] + (z - view[2]) * map[3] / (view[3] - view[2])};
    }

    static double[] toWorld(double sx, double sy) {
        double[] view = screen().getViewportBounds();
        int[] map = mapBounds();
        // The inverse of toScreen: screen x 150 in the same example gives back world x 0.
        return new double[]{view[0] + (sx - map[0]) * (view[1] - view[0]) / map[2], view[2] + (sy - map[1]) * (view[3] - view[2]) / map[3]};
    }

    static void clickMap(double x, double z) {
        double[] at = toScreen(x, z);
        // Rounded to the nearest pixel, so the click lands within half a pixel of the world point.
        click(Math.round(at[0]), Math.round(at[1]));
    }

    static int pixel(double x, double z) {
        double[] at = toScreen(x, z);
        // Math.floor rather than a cast, so a position like 149.7 reads pixel 149, and negative
        // fractions also round down instead of toward zero.
        return Main.render().getRGB((int) Math.floor(at[0]), (int) Math.floor(at[1]));
    }

    /** True if every pixel the reference drawing paints in color has that colour in the frame. */
    static boolean shows(BufferedImage frame, int color, Consumer<class_332> reference) {
        // The reference is drawn on an empty transparent image the size of the frame, so only its
        // own pixels can match the colour.
        BufferedImage drawn = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
        reference.accept(new class_332(drawn));
        // any stays false when the reference paints nothing in that colour; the method then
        // returns false, so an empty drawing never passes.
        boolean any = false;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                if (drawn.getRGB(x, y) == color) {
                    any = true;
                    // Only pixels the reference paints in exactly that colour are compared; the
                    // frame may hold anything elsewhere.
                    if (frame.getRGB(x, y) != color) {
                        return false;
                    }
                }
            }
        }
        return any;
    }

    static boolean showsText(String text, int x, int y) {
        // Draws the text in white at (x, y) and asks whether a fresh frame has white at every one
        // of those pixels.
        return shows(Main.render(), WHITE, c -> c.method_27535(mc().field_1772, class_2561.method_43470(text), x, y, WHITE));
    }

    // ---- the server -------------------------------------------------------------------------

    static class_3222 serverPlayer() {
        return LocalConnection.player();
    }

    /** Whether the server told the player; tile answers come from other threads, so not always last. */
    static boolean told(String line) {
        // A contains check, because tile replies come from other threads and the message may not
        // be the last one.
        return serverPlayer().messages.contains(line);
    }

    static Region region(String id) {
        return ServerRegionManager.getInstance().getRegion(id);
    }

    static Polygon polygon(double... xz) {
        List<Point2D> vertices = new ArrayList<>();
        // Reads x, z pairs; an odd count throws ArrayIndexOutOfBoundsException on the last value.
        for (int i = 0; i < xz.length; i += 2) {
            vertices.add(new Point2D(xz[i], xz[i + 1]));
        }
        // Every test polygon spans y -64 to 320 in the overworld, so the player's height of 64 is
        // inside it.
        return new Polygon(vertices, -64, 320, "minecraft:overworld");
    }

    static Polygon square(double x, double z, double size) {
        // Corners in order (x, z), (x + size, z), (x + size, z + size), (x, z + size); the editor
        // test relies on this order for its vertex indexes.
        return polygon(x, z, x + size, z, x + size, z + size, x, z + size);
    }

    /** Creates a region as the admin's client sends it, and lets the sync come back. */
    static void create(String id, String name, String parentId, Polygon polygon, boolean discoverable) {
        // The description is "About " plus the name, which the region list test reads back from
        // the panel.
        ClientRegionNetworking.sendCreateRegion(id, name, parentId, "About " + name, List.of(polygon), -64, 320, discoverable);
        // Two ticks for the request to reach the server and the sync to return; the assertion
        // makes sure the client has the region before the test goes on.
        tick(2);
        assertNotNull(ArdaRegionsClient.getRegionManager().getRegionsMap().get(id));
    }

    // ---- the jobs ---------------------------------------------------------------------------

    @Test
    void enteringAnUndiscoveredRegionShowsThePopupOnceUntilProgressIsReset() throws InterruptedException {
        List<String> popups = new ArrayList<>();
        // The listener keeps only region ids, so the list shows how many times each popup fired.
        ClientDiscoveryPopupEvent.EVENT.register((regionId, name, description) -> popups.add(regionId));
        create("dale", "Dale", null, square(1000, 1000, 100), true);

        // (1050, 1050) is the centre of the 100-block square at 1000.
        in("move 1050 64 1050");
        tick(12);
        assertEquals(List.of("dale"), popups);
        assertTrue(ServerRegionManager.getInstance().getDiscoveredRegions(serverPlayer().method_5667()).contains("dale"));
        assertTrue(ArdaRegionsClient.getRegionManager().isRegionDiscovered("dale"));
        // Waits past the half-second fade so the title is drawn at full colour.
        Thread.sleep(600); // the popup fades in for half a second
        // The reference repeats the title's matrix steps with the same numbers (320, 60 and a
        // factor of 2) and checks that every gold pixel of "Dale" is gold in the frame.
        assertTrue(shows(Main.render(), 0xFFFFD700, c -> {
            class_4587 matrices = c.method_51448();
            matrices.method_22903();
            matrices.method_46416(320, 60, 0);
            matrices.method_22905(2, 2, 1);
            c.method_27534(mc().field_1772, class_2561.method_43470("Dale"), 0, 0, 0xFFFFD700);
            matrices.method_22909();
        }));

        // Leaving the square and entering it again must not fire a second popup once the region is
        // discovered.
        in("move 1200 64 1200");
        tick(12);
        in("move 1050 64 1050");
        tick(12);
        assertEquals(List.of("dale"), popups);

        // After the reset the player is still inside, so the popup fires once more and the server
        // marks the region discovered again.
        in("/regionmap resetprogress");
        tick(3);
        assertEquals(List.of("dale", "dale"), popups);
        assertTrue(ServerRegionManager.getInstance().getDiscoveredRegions(serverPlayer().method_5667()).contains("dale"));
    }

    @Test
    void mapTellsToProcessTilesThenShowsTheProcessedTiles() {
        // Run first or not, no test before this one has had tiles to load
        openMap();
        // With no processed tiles the map closes by itself and sends the player this chat line.
        assertTrue(tickUntil(() -> mc().field_1755 == null));
        assertTrue(mc().field_1724.messages.contains("§c[ArdaRegions] No processed tiles available! Please run: /ardaregions processtiles§r"));

        in("/regionmap processtiles");
        // Processing runs off the main thread, so the test waits for the count of 2, the two tiles
        // written in startGame.
        assertTrue(tickUntil(() -> serverPlayer().messages.stream().anyMatch(m -> m.contains("Processed §e2§r tiles"))));
        // Processed tiles are stored as tiles/zoom/x_z.png.
        assertTrue(Files.isRegularFile(dir.resolve("ardaregions/tiles/1/-1_0.png")));
        // Far from the processed tiles the server has none to send: the map should stay open
        openMap(9900);
        tick(62);
        // Kept and asserted at the end, so the remaining checks still run when this one fails.
        boolean stayedOpen = mc().field_1755 != null;
        closeScreen();

        openMap();
        ClientTileCache cache = ArdaRegionsClient.getGlobalTileCache();
        // Waits until the cache holds both textures, the tiles under the view.
        assertTrue(tickUntil(() -> cache.getTexture(new TileCoord(0, 0, 1)) != null && cache.getTexture(new TileCoord(-1, 0, 1)) != null));
        // The overlay is on: the screen draws it instead of the tiles
        assertEquals(0xFF1A1A1A, pixel(50, 130));
        click(270, 24); // "Map Overlay", centred at the top of the map
        // Zoom-1 tiles are 500 blocks wide: (50, 130) lies in tile (0, 0), (-50, 130) in (-1, 0),
        // and (50, -130) in tile (0, -1), which was never written.
        assertEquals(TILE_0_0, pixel(50, 130));
        assertEquals(TILE_M1_0, pixel(-50, 130));
        assertEquals(0xFF1A1A1A, pixel(50, -130));
        assertTrue(stayedOpen, "closed as if the server had no processed tiles");
    }

    @Test
    void mapPansZoomsShowsCursorAndPlayerAndTogglesTheOverlay() throws IOException {
        // Puts the player at (10, -20), inside the overlay area, for the marker checks below.
        in("move 10 64 -20");
        openMap();
        // (-60, -90) lies inside the overlay, so it reads OVERLAY only while the overlay is shown.
        assertEquals(OVERLAY, pixel(-60, -90));
        click(270, 24);
        assertNotEquals(OVERLAY, pixel(-60, -90));
        // The toggle is saved to the config file at once, not just kept on the screen.
        assertTrue(Files.readString(overlayJson).contains("\"enabled\": false"));
        click(270, 24);
        assertEquals(OVERLAY, pixel(-60, -90));
        assertTrue(Files.readString(overlayJson).contains("\"enabled\": true"));

        // The player marker is drawn in pure red at the player's position.
        assertEquals(0xFFFF0000, pixel(10, -20));
        double[] player = toScreen(10, -20);
        int px = (int) Math.round(player[0]), py = (int) Math.round(player[1]);
        // A scroll of 0 moves the mouse without zooming; hovering the marker shows the "Player"
        // label 10 px right of it and 20 px up.
        in("scroll " + px + " " + py + " 0");
        assertTrue(showsText("Player", px + 10, py - 20));

        in("scroll 300 250 0");
        double[] cursor = toWorld(300, 250);
        int[] map = mapBounds();
        // The cursor's world position is shown to one decimal at the map's lower left; the next
        // line checks that a value off by one block is not what is shown.
        assertTrue(showsText(String.format("X: %.1f, Z: %.1f", cursor[0], cursor[1]), map[0] + 5, map[1] + map[3] - 15));
        assertFalse(showsText(String.format("X: %.1f, Z: %.1f", cursor[0] + 1, cursor[1]), map[0] + 5, map[1] + map[3] - 15));

        in("drag 300 250 250 200");
        double[] moved = toWorld(250, 200);
        // After the drag, the world point first under (300, 250) is under (250, 200): the map
        // moves with the mouse.
        assertArrayEquals(cursor, moved, 1e-6);

        double[] before = screen().getViewportBounds();
        in("scroll 300 250 1");
        double[] after = screen().getViewportBounds();
        // One notch changes the viewport width by a factor of 5^(1/4), so four notches make one
        // factor-5 zoom level.
        assertEquals(Math.pow(5, 0.25), (before[1] - before[0]) / (after[1] - after[0]), 1e-9);
        // Zoom keeps the world point under the cursor fixed: the point under (300, 250) after the
        // notch is the one that was there before it.
        assertArrayEquals(toWorld(300, 250), new double[]{before[0] + (300 - map[0]) * (before[1] - before[0]) / map[2],
                before[2] + (250 - map[1]) * (before[3] - before[2]) / map[3]}, 1e-6);

        // Zoomed out until the 200-block overlay is under a pixel, it is not drawn at its image size
        in("scroll 300 250 -40");
        double[] corner = toScreen(-100, -100);
        // Once the overlay is smaller than a pixel, a point 10 px inside its corner no longer
        // reads OVERLAY.
        assertNotEquals(OVERLAY, Main.render().getRGB((int) corner[0] + 10, (int) corner[1] + 10));
    }

    @Test
    void regionListShowsTheTreeAndSelectsAndCentresOnARegion() {
        // Placed far from the origin; the list is sorted by name, so Arnor is first among the
        // roots.
        create("arnor", "Arnor", null, square(5000, 5000, 200), true);
        create("fornost", "Fornost", "arnor", square(5050, 5050, 50), true);
        openMap();
        // Rows are 20 px from y = 32; "Arnor" sorts first among the roots, Fornost is folded in it
        click(60, 62);
        // Fornost is folded inside Arnor, so a click on the second row selects something else.
        assertNotEquals("fornost", screen().getSelectedRegionId());
        click(60, 42);
        assertEquals("arnor", screen().getSelectedRegionId());
        assertEquals("Arnor", panel().nameField.method_1882());
        assertEquals("About Arnor", panel().descriptionField.method_1882());
        double[] view = screen().getViewportBounds();
        // Selecting a region centres the view on it: the square 5000..5200 has its centre at 5100.
        assertEquals(5100, (view[0] + view[1]) / 2, 1e-6);
        assertEquals(5100, (view[2] + view[3]) / 2, 1e-6);
        // The selected row's highlight colour.
        assertEquals(0xFF1E3A8A, Main.render().getRGB(130, 45));

        click(14, 42); // the arrow unfolds Arnor
        click(60, 62);
        assertEquals("fornost", screen().getSelectedRegionId());
        assertEquals("arnor", panel().parentDropdown.getSelectedParentId());
        view = screen().getViewportBounds();
        // Fornost spans 5050..5100, so its centre is 5075.
        assertEquals(5075, (view[0] + view[1]) / 2, 1e-6);
    }

    @Test
    void adminCreatesEditsAndDeletesARegionOnTheMap() {
        // Belfalas has a corner at (50, 50) and Lebennin one at (52, 48), so the click at (51, 49)
        // below is near both.
        create("belfalas", "Belfalas", null, square(20, 20, 30), true);
        create("lebennin", "Lebennin", null, polygon(52, 48, 80, 48, 80, 70, 52, 70), true);
        openMap();
        RegionDetailsPanel panel = panel();
        click(panel.createButtonWidget);
        setText(panel.idField, "minas_tirith");
        setText(panel.nameField, "Minas Tirith");
        setText(panel.descriptionField, "White city");
        // Opens the parent dropdown; the second click picks Belfalas from its list, as the
        // assertion checks.
        click(panel.parentDropdown.getX() + 20, panel.parentDropdown.getY() + 10);
        // The list under the button: None, then the regions in view by name
        click(panel.parentDropdown.getX() + 20, panel.parentDropdown.getY() + panel.parentDropdown.getHeight() + 30);
        assertEquals("belfalas", panel.parentDropdown.getSelectedParentId());
        // Turns discoverable off, which the saved region shows as false.
        click(panel.discoverableToggle);
        // Scrolls the panel down to the Y fields and the polygon buttons.
        scrollPanel(-20);
        setText(panel.minYField, "10");
        setText(panel.maxYField, "200");
        click(panel.addPolygonButtonWidget);
        // Three map clicks plus the snapped vertex make the four vertices; key 257 then ends the
        // polygon.
        clickMap(-40, -40);
        clickMap(0, -40);
        clickMap(51, 49); // near a vertex of Belfalas and one of Lebennin: the snap popup asks
        // Picking Lebennin in the snap popup makes vertex 2 exactly (52, 48), not the clicked
        // point.
        click(349, 190); // its second button (Lebennin): two 150 px columns centred on the map
        clickMap(-40, 40);
        in("key 257");
        click(panel.saveButtonWidget);
        tick(2);

        Region created = region("minas_tirith");
        assertTrue(told("Region created: Minas Tirith"));
        assertEquals("White city", created.getDescription());
        assertEquals("belfalas", created.getParentId());
        assertEquals(false, created.getMetadata("discoverable"));
        assertEquals(10, created.getPolygons().get(0).getMinY());
        assertEquals(200, created.getMetadata("maxY"));
        List<Point2D> vertices = created.getPolygons().get(0).getVertices();
        assertEquals(4, vertices.size());
        assertEquals(52, vertices.get(2).x);
        assertEquals(48, vertices.get(2).z);
        // Clicked vertices come from rounded screen pixels, so they are checked to within one
        // block; the snapped vertex is exact.
        assertEquals(-40, vertices.get(0).x, 1);
        assertEquals(40, vertices.get(3).z, 1);
        assertEquals(List.of("minas_tirith"), region("belfalas").getChildrenIds());
        assertEquals("minas_tirith", screen().getSelectedRegionId());
        // (-20, -40) is the midpoint of the first edge, from (-40, -40) to (0, -40), drawn in the
        // selection colour.
        assertEquals(0xFFFFDD00, pixel(-20, -40)); // the selected region's outline

        scrollPanel(20);
        setText(panel.nameField, "Minas Anor");
        scrollPanel(-20);
        // An empty max Y saves as 512, and discoverable stays false through the edit.
        setText(panel.maxYField, ""); // an empty bound saves as the default the form shows for none
        click(panel.saveButtonWidget);
        tick(2);
        assertEquals("Minas Anor", region("minas_tirith").getName());
        assertEquals(512, region("minas_tirith").getMetadata("maxY"));
        assertEquals(false, region("minas_tirith").getMetadata("discoverable"));

        scrollPanel(-20);
        setText(panel.minYField, "");
        // Polygon 1's Edit button: one field height and spacing (24) below "Add Polygon"
        click(panel.addPolygonButtonWidget.method_46426() + 20, panel.addPolygonButtonWidget.method_46427() + 54);
        double[] from = toScreen(-40, 40), to = toScreen(-60, 60);
        // Drags vertex 3 from (-40, 40) to (-60, 60); vertex 2 keeps its snapped place.
        in("drag " + Math.round(from[0]) + " " + Math.round(from[1]) + " " + Math.round(to[0]) + " " + Math.round(to[1]));
        in("key 257");
        tick(2);
        vertices = region("minas_tirith").getPolygons().get(0).getVertices();
        assertEquals(-60, vertices.get(3).x, 1);
        assertEquals(60, vertices.get(3).z, 1);
        assertEquals(52, vertices.get(2).x);
        // The min Y emptied above saves as -64.
        assertEquals(-64, region("minas_tirith").getPolygons().get(0).getMinY());

        click(panel.deleteButtonWidget);
        tick(2);
        assertNull(region("minas_tirith"));
        assertTrue(told("Region deleted: Minas Anor"));
        assertNull(ArdaRegionsClient.getRegionManager().getRegionsMap().get("minas_tirith"));
        // Deleting clears the selection and removes the id from the parent's children.
        assertNull(screen().getSelectedRegionId());
        assertEquals(List.of(), region("belfalas").getChildrenIds());
    }

    @Test
    void regionBordersAroundThePlayerShowAsEndRodParticles() {
        // Not discoverable, so only the border particles are under test here; a 40-block square at
        // 2000.
        create("erebor", "Erebor", null, square(2000, 2000, 40), false);
        class_638 world = mc().field_1687;
        // Cleared so that only particles made during this test are counted.
        world.particles.clear();
        in("move 2010 64 2010");
        tick(20);
        assertFalse(world.particles.isEmpty());
        for (class_638.Particle particle : world.particles) {
            assertSame(class_2398.field_11207, particle.effect);
            assertEquals(64, particle.y);
            // Every particle lies on one of the four edges (x or z equal to 2000 or 2040) at the
            // player's height of 64.
            assertTrue(particle.x == 2000 || particle.x == 2040 || particle.z == 2000 || particle.z == 2040);
        }
        // The west edge has a particle level with the player, at z 2010.
        assertTrue(world.particles.stream().anyMatch(p -> p.x == 2000 && p.z == 2010));
        assertEquals(0xFFF2DFC9, Main.render().getRGB(280, 180)); // 10 blocks west of the player at 4 px a block

        in("move 2100 64 2100");
        // At (2100, 2100) the player is 60 blocks beyond the nearest corner, and after 70 ticks no
        // particles remain.
        tick(70);
        assertTrue(world.particles.isEmpty());
    }

    // ---- the rules the jobs rest on ---------------------------------------------------------

    @Test
    void saveStaysDisabledWithoutNameOrPolygonOrWithADuplicateId() {
        create("rivendell", "Rivendell", null, square(3000, 3000, 10), true);
        openMap();
        RegionDetailsPanel panel = panel();
        click(panel.createButtonWidget);
        // field_22763 on the save button: false right after Create, before any name or polygon.
        assertFalse(panel.saveButtonWidget.field_22763);
        setText(panel.nameField, "Imladris");
        assertFalse(panel.saveButtonWidget.field_22763);
        scrollPanel(-20);
        click(panel.addPolygonButtonWidget);
        clickMap(-80, 100);
        clickMap(-60, 100);
        clickMap(-60, 120);
        // A triangle from three clicks; key 257 ends it, and with the name set saving becomes
        // possible.
        in("key 257");
        assertTrue(panel.saveButtonWidget.field_22763);
        scrollPanel(20);
        setText(panel.nameField, "");
        assertFalse(panel.saveButtonWidget.field_22763);
        setText(panel.nameField, "Imladris");
        // "rivendell" already exists, so the duplicate id blocks saving even with a name and a
        // polygon.
        setText(panel.idField, "rivendell");
        assertFalse(panel.saveButtonWidget.field_22763);
        // Clicking the blocked save sends nothing: the old region keeps its name.
        click(panel.saveButtonWidget);
        tick(2);
        assertEquals("Rivendell", region("rivendell").getName());
        setText(panel.idField, "imladris");
        assertTrue(panel.saveButtonWidget.field_22763);
        click(panel.cancelButtonWidget);
        // Cancel leaves create mode.
        assertFalse(panel.isCreatingNew());
    }

    @Test
    void sidePanelsDrawTheirWholeScrollAreaAndNothingAboveIt() {
        // Seventeen regions, Zz10 to Zz26, 10 blocks apart, so the list is longer than it shows.
        for (int i = 10; i < 27; i++) {
            create("zz" + i, "Zz" + i, null, square(9000 + 10 * i, 9000, 5), true);
        }
        openMap();
        // Scrolls the list to its end, so its last row, Zz26, is at the foot.
        in("scroll 60 200 -50");
        click(60, 350); // the foot of the list: its last row, Zz26, the last root by name
        assertEquals("zz26", screen().getSelectedRegionId());
        assertEquals(0xFF1E3A8A, Main.render().getRGB(130, 350));

        RegionDetailsPanel panel = panel();
        click(panel.createButtonWidget);
        class_339 toggle = panel.discoverableToggle; // at the foot of the scroll area (y 70 to 330)
        // A pixel 3 px inside the toggle's lower edge still has the toggle's colour: the scroll
        // area is drawn down to its foot.
        assertEquals(0xFF6F6F6F, Main.render().getRGB(toggle.method_46426() + 3, toggle.method_46427() + toggle.method_25364() - 3));
        // Zoomed out, the parent list of the regions in view is longer than it shows: no row is drawn below it
        in("scroll 270 180 -3");
        scrollPanel(-5);
        click(panel.parentDropdown.getX() + 20, panel.parentDropdown.getY() + 10);
        // Lowest edge of the open list: button top, plus button height, plus list height.
        int listBottom = panel.parentDropdown.getY() + panel.parentDropdown.getHeight() + panel.parentDropdown.getDropdownHeight();
        // Just below that edge there must be no pixel of the list's row colour.
        assertNotEquals(0xFF2A2A2A, Main.render().getRGB(panel.parentDropdown.getX() + 3, listBottom + 2));
        click(panel.parentDropdown.getX() + 20, panel.parentDropdown.getY() + 10);
        scrollPanel(-20);
        // After scrolling the dropdown sits above y 66, under the header bar, and the bar's colour
        // hides it there.
        assertTrue(panel.parentDropdown.getY() < 66); // scrolled up behind the "Create New Region" bar
        assertEquals(0xFF1A1A1A, Main.render().getRGB(panel.parentDropdown.getX() + 3, 66));
    }

    @Test
    void mapMathsMatchesTheProcessedTileLayout() {
        // Processed tile (x, z) at zoom L covers blocks [x, x + 1) * 500 * 5^(L - 1)
        assertEquals(-1, MapCoordinateUtils.worldToTileX(-0.5, 1));
        assertEquals(0, MapCoordinateUtils.worldToTileZ(499.9, 1));
        // Zoom 2 tiles are 500 * 5 = 2500 wide, so block 2500 starts tile 1; at zoom 3 tiles are
        // 12500 wide, so tile -1 starts at -12500.
        assertEquals(1, MapCoordinateUtils.worldToTileX(2500, 2));
        assertEquals(-12500, MapCoordinateUtils.tileZToWorldZ(-1, 3));
        // At zoom level 2 and scale 1 a 2500-block tile is drawn 256 px wide.
        assertEquals(256 / 2500.0, MapCoordinateUtils.calculatePixelsPerBlock(2, 1), 1e-12);
        double[] levelAndScale = ZoomLevel.continuousZoomToLevelAndScale(ZoomLevel.levelAndScaleToContinuousZoom(2, 0.5));
        assertArrayEquals(new double[]{2, 0.5}, levelAndScale, 1e-9);
        // Out-of-range continuous zoom is held at the ends: 99 gives level 3 at scale 0.2 and -1
        // gives level 1 at scale 5.
        assertArrayEquals(new double[]{3, 0.2}, ZoomLevel.continuousZoomToLevelAndScale(99), 1e-9);
        assertArrayEquals(new double[]{1, 5}, ZoomLevel.continuousZoomToLevelAndScale(-1), 1e-9);
    }

    @Test
    void parentChoicesThatWouldFormACycleAreRecognised() {
        Map<String, Region> regions = new HashMap<>();
        // a is the root of a, b, c; x and y name each other as parent, a loop that exists before
        // any check.
        for (String[] idAndParent : new String[][] {{"a", null}, {"b", "a"}, {"c", "b"}, {"x", "y"}, {"y", "x"}}) {
            regions.put(idAndParent[0], new Region(idAndParent[0], idAndParent[0], List.of(), idAndParent[1], List.of(), Map.of()));
        }
        // Giving a the parent c is a cycle, since c's chain leads back to a; a as its own parent
        // is one too.
        assertTrue(RegionUtils.wouldCreateCycle("a", "c", regions));
        assertTrue(RegionUtils.wouldCreateCycle("a", "a", regions));
        assertFalse(RegionUtils.wouldCreateCycle("c", "a", regions));
        assertFalse(RegionUtils.wouldCreateCycle("new", "c", regions));
        assertFalse(RegionUtils.wouldCreateCycle("a", null, regions));
        // Walking up from x never reaches a; the walk stops at the repeat in x and y instead of
        // going on forever.
        assertFalse(RegionUtils.wouldCreateCycle("a", "x", regions)); // an existing loop ends the walk
        assertTrue(RegionUtils.isDescendant("a", "c", regions));
        assertFalse(RegionUtils.isDescendant("c", "a", regions));
        // Standing in x, whose parents loop back to it: the chain ends where it repeats
        assertEquals(List.of(regions.get("y"), regions.get("x")), assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> PolygonUtils.buildHierarchyChain(List.of(regions.get("x")), regions)));
    }

    @Test
    void tilesLoadingTooLongAreForgottenSoTheyAreAskedForAgain() throws InterruptedException {
        ClientTileCache cache = new ClientTileCache();
        TileCoord lost = new TileCoord(7, 7, 3), late = new TileCoord(8, 7, 3);
        // Marked and checked at once: a tile still in its load time is kept.
        cache.markLoading(lost);
        cache.clearTimedOutTiles();
        assertTrue(cache.hasTile(lost));
        // After 10.1 s the first tile is past its time limit and is dropped, while one marked just
        // now is kept, so only the stale entry is asked for again.
        Thread.sleep(10_100);
        cache.markLoading(late);
        cache.clearTimedOutTiles();
        assertFalse(cache.hasTile(lost));
        assertTrue(cache.hasTile(late));
    }
}
