package mc.ardacraft.ardaregions.client.screen.input;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.config.MapOverlayConfig;
import mc.ardacraft.ardaregions.client.screen.editor.PolygonEditor;
import mc.ardacraft.ardaregions.client.screen.renderer.PolygonRenderer;
import mc.ardacraft.ardaregions.client.screen.tile.TileRequestManager;
import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils;
import mc.ardacraft.ardaregions.client.screen.widget.RegionDetailsPanel;
import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.math.PolygonUtils;

import net.minecraft.class_310;

/**
 * Mouse and keyboard input on the map area. Controls:
 * <ul>
 * <li>Left drag pans; the wheel zooms about the cursor.</li>
 * <li>Not drawing: a left click (press and release without dragging) selects the innermost
 * region under the cursor. Clicks on empty map, and all clicks while a new region is being
 * created (selecting would discard the draft), change nothing.</li>
 * <li>Drawing: a left click adds a vertex after the last clicked one (at the end when none);
 * pressing on a vertex selects it as the last clicked one and dragging moves it. A right click on
 * a vertex removes it; a right click elsewhere on the map finishes the polygon (three vertices
 * at least).</li>
 * <li>A vertex added or dropped within a few pixels of vertices of other regions snaps to the
 * nearest of them; if several regions are that close, the snap popup asks which one. Choosing
 * a region snaps to its nearest vertex; cancelling places the vertex where it was put.</li>
 * <li>Keys while drawing: Enter finishes, Backspace removes the last clicked vertex (the
 * last vertex when none), ESC cancels the drawing (or, while the snap popup is open, the popup).
 * All other keys and typed characters go to the details panel's focused text field; ESC when not
 * drawing is left to the screen, which closes.</li>
 * </ul>
 * Clicks outside the map and on the "Map Overlay" button are left to the screen.
 */
public class MapInputHandler {
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_ENTER = 257;
    private static final int KEY_BACKSPACE = 259;
    /**
     * Screen pixels a press may move before it counts as a drag.
     */
    private static final double DRAG_THRESHOLD = 3;
    /**
     * Screen pixels within which a vertex is hit or snapped to.
     */
    private static final double VERTEX_HIT_RADIUS = 6;
    private static final double SNAP_RADIUS = 8;
    /**
     * Continuous zoom change per wheel notch: a factor of 5^0.25 (about 1.5) in pixels per block.
     */
    private static final double ZOOM_STEP = 0.25;

    private final PolygonEditor polygonEditor;
    private final RegionDetailsPanel regionDetailsPanel;
    private final Consumer<double[]> viewportChangedCallback;
    private final BiConsumer<Double, double[]> zoomChangedCallback;
    private final BiConsumer<Double, Double> mouseCallback;
    private final Consumer<String> regionSelectedCallback;
    private final Consumer<List<Region>> regionSelectionRequiredCallback;
    private final Runnable hideRegionSelectionCallback;

    // The press being tracked until its release (-1 = none), and the view at the press
    private int pressButton = -1;
    private double pressMouseX, pressMouseY, pressCenterX, pressCenterZ, pressWorldX, pressWorldZ;
    private double pressPixelsPerBlock = 1;
    private boolean dragging = false;

    // A vertex placement waiting for the snap popup: world point and vertex index (-1 = add)
    private double[] pendingSnapPoint = null;
    private int pendingSnapVertex = -1;

    /**
     * The renderer, the tile request manager and the overlay config are taken for the screen's
     * call shape; the screen requests tiles every frame itself, so none of them is needed here.
     */
    public MapInputHandler(PolygonEditor polygonEditor, PolygonRenderer polygonRenderer,
                           TileRequestManager tileRequestManager, RegionDetailsPanel regionDetailsPanel,
                           MapOverlayConfig mapOverlayConfig, Consumer<double[]> viewportChangedCallback,
                           BiConsumer<Double, double[]> zoomChangedCallback, BiConsumer<Double, Double> mouseCallback,
                           Consumer<String> regionSelectedCallback, Consumer<List<Region>> regionSelectionRequiredCallback,
                           Runnable hideRegionSelectionCallback) {
        this.polygonEditor = polygonEditor;
        this.regionDetailsPanel = regionDetailsPanel;
        this.viewportChangedCallback = viewportChangedCallback;
        this.zoomChangedCallback = zoomChangedCallback;
        this.mouseCallback = mouseCallback;
        this.regionSelectedCallback = regionSelectedCallback;
        this.regionSelectionRequiredCallback = regionSelectionRequiredCallback;
        this.hideRegionSelectionCallback = hideRegionSelectionCallback;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button, int mapX, int mapY, int mapWidth, int mapHeight,
                                double centerX, double centerZ, int zoomLevel, double zoomScale, int ticksSinceInit) {
        if (!isInMap(mouseX, mouseY, mapX, mapY, mapWidth, mapHeight) || isOnOverlayButton(mouseX, mouseY, mapX, mapY, mapWidth)) {
            return false;
        }
        double ppb = MapCoordinateUtils.calculatePixelsPerBlock(zoomLevel, zoomScale);
        double worldX = centerX + (mouseX - (mapX + mapWidth / 2.0)) / ppb;
        double worldZ = centerZ + (mouseY - (mapY + mapHeight / 2.0)) / ppb;
        boolean drawing = polygonEditor.isDrawingPolygon();
        if (button == 1 && drawing) {
            int vertex = polygonEditor.findVertexNear(worldX, worldZ, VERTEX_HIT_RADIUS / ppb);
            if (vertex >= 0) {
                polygonEditor.removeVertex(vertex);
            } else {
                polygonEditor.finishPolygon();
            }
            return true;
        }
        if (button != 0) {
            return false;
        }
        pressButton = button;
        pressMouseX = mouseX;
        pressMouseY = mouseY;
        pressCenterX = centerX;
        pressCenterZ = centerZ;
        pressWorldX = worldX;
        pressWorldZ = worldZ;
        pressPixelsPerBlock = ppb;
        dragging = false;
        if (button == 0 && drawing) {
            int vertex = polygonEditor.findVertexNear(worldX, worldZ, VERTEX_HIT_RADIUS / ppb);
            if (vertex >= 0) {
                polygonEditor.setDraggedVertexIndex(vertex);
                polygonEditor.setLastClickedVertexIndex(vertex);
            }
        }
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button != pressButton) {
            return false;
        }
        pressButton = -1;
        int dragged = polygonEditor.getDraggedVertexIndex();
        if (dragged >= 0) {
            polygonEditor.setDraggedVertexIndex(-1);
            if (dragging) {
                Point2D vertex = polygonEditor.getDrawingPolygonPoints().get(dragged);
                placeVertex(vertex.x, vertex.z, dragged);
            }
        } else if (!dragging && button == 0) {
            if (polygonEditor.isDrawingPolygon()) {
                placeVertex(pressWorldX, pressWorldZ, -1);
            } else if (!regionDetailsPanel.isCreatingNew()) {
                selectRegionAt(pressWorldX, pressWorldZ);
            }
        }
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY,
                                int mapX, int mapY, int mapWidth, int mapHeight,
                                double centerX, double centerZ, int zoomLevel, double zoomScale) {
        if (button != pressButton) {
            return false;
        }
        if (!dragging && Math.hypot(mouseX - pressMouseX, mouseY - pressMouseY) < DRAG_THRESHOLD) {
            return true;
        }
        dragging = true;
        double ppb = MapCoordinateUtils.calculatePixelsPerBlock(zoomLevel, zoomScale);
        int dragged = polygonEditor.getDraggedVertexIndex();
        if (dragged >= 0) {
            double worldX = centerX + (mouseX - (mapX + mapWidth / 2.0)) / ppb;
            double worldZ = centerZ + (mouseY - (mapY + mapHeight / 2.0)) / ppb;
            polygonEditor.moveVertex(dragged, worldX, worldZ);
            mouseCallback.accept(worldX, worldZ);
        } else {
            // Measured from the press, so the pixels moved before the drag threshold count too
            viewportChangedCallback.accept(new double[]{
                pressCenterX - (mouseX - pressMouseX) / ppb, pressCenterZ - (mouseY - pressMouseY) / ppb});
        }
        return true;
    }

    public void mouseMoved(double mouseX, double mouseY, int ticksSinceInit, int mapX, int mapY, int mapWidth, int mapHeight,
                           double centerX, double centerZ, int zoomLevel, double zoomScale) {
        if (isInMap(mouseX, mouseY, mapX, mapY, mapWidth, mapHeight)) {
            double ppb = MapCoordinateUtils.calculatePixelsPerBlock(zoomLevel, zoomScale);
            mouseCallback.accept(centerX + (mouseX - (mapX + mapWidth / 2.0)) / ppb,
                                 centerZ + (mouseY - (mapY + mapHeight / 2.0)) / ppb);
        }
    }

    /**
     * Zooms by ZOOM_STEP of continuous zoom per notch (wheel up zooms in, since a smaller
     * continuous zoom is closer), clamped to ZoomLevel's range, keeping the world point under the
     * cursor in place.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double amount, int mapX, int mapY, int mapWidth, int mapHeight,
                                 double centerX, double centerZ, double continuousZoom) {
        if (!isInMap(mouseX, mouseY, mapX, mapY, mapWidth, mapHeight) || amount == 0) {
            return false;
        }
        double newZoom = Math.max(MapCoordinateUtils.ZoomLevel.getMinZoom(),
            Math.min(MapCoordinateUtils.ZoomLevel.getMaxZoom(), continuousZoom - amount * ZOOM_STEP));
        double[] oldLevelAndScale = MapCoordinateUtils.ZoomLevel.continuousZoomToLevelAndScale(continuousZoom);
        double[] levelAndScale = MapCoordinateUtils.ZoomLevel.continuousZoomToLevelAndScale(newZoom);
        double oldPpb = MapCoordinateUtils.calculatePixelsPerBlock((int) oldLevelAndScale[0], oldLevelAndScale[1]);
        double newPpb = MapCoordinateUtils.calculatePixelsPerBlock((int) levelAndScale[0], levelAndScale[1]);
        double offsetX = mouseX - (mapX + mapWidth / 2.0);
        double offsetY = mouseY - (mapY + mapHeight / 2.0);
        zoomChangedCallback.accept(newZoom, levelAndScale);
        viewportChangedCallback.accept(new double[]{
            centerX + offsetX / oldPpb - offsetX / newPpb, centerZ + offsetY / oldPpb - offsetY / newPpb});
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (polygonEditor.isDrawingPolygon()) {
            boolean escape = keyCode == KEY_ESCAPE;
            boolean finish = keyCode == KEY_ENTER;
            boolean remove = keyCode == KEY_BACKSPACE;
            if ((escape || finish || remove) && pendingSnapPoint != null) {
                // These keys first close an open snap popup as a click outside it would
                handleSnapCancelled();
                if (escape) {
                    return true;
                }
            }
            if (escape) {
                polygonEditor.cancelPolygonDrawing();
                return true;
            }
            if (finish) {
                polygonEditor.finishPolygon();
                return true;
            }
            if (remove) {
                int last = polygonEditor.getLastClickedVertexIndex();
                polygonEditor.removeVertex(last >= 0 ? last : polygonEditor.getDrawingPolygonPoints().size() - 1);
                return true;
            }
        }
        return regionDetailsPanel.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char chr, int modifiers) {
        return regionDetailsPanel.charTyped(chr, modifiers);
    }

    public void handleRegionSelectedFromPopup(String regionId) {
        hideRegionSelectionCallback.run();
        if (pendingSnapPoint == null) {
            return;
        }
        double[] point = pendingSnapPoint;
        pendingSnapPoint = null;
        Region region = ArdaRegionsClient.getRegionManager().getRegionsMap().get(regionId);
        Point2D snap = region != null ? PolygonEditor.findSnapVertex(region, point[0], point[1], Double.MAX_VALUE) : null;
        if (snap != null) {
            applyVertex(snap.x, snap.z, pendingSnapVertex, regionId);
        } else {
            applyVertex(point[0], point[1], pendingSnapVertex, null);
        }
    }

    public void handleSnapCancelled() {
        hideRegionSelectionCallback.run();
        if (pendingSnapPoint != null) {
            double[] point = pendingSnapPoint;
            pendingSnapPoint = null;
            applyVertex(point[0], point[1], pendingSnapVertex, null);
        }
    }

    /**
     * Adds (vertexIndex -1) or drops a vertex at (x, z), snapping to another region's vertex within
     * SNAP_RADIUS pixels; several such regions open the popup and the placement waits for it.
     */
    private void placeVertex(double x, double z, int vertexIndex) {
        List<Region> candidates = polygonEditor.findSnapCandidates(x, z, SNAP_RADIUS / pressPixelsPerBlock);
        if (candidates.size() > 1) {
            pendingSnapPoint = new double[]{x, z};
            pendingSnapVertex = vertexIndex;
            regionSelectionRequiredCallback.accept(candidates);
        } else if (candidates.size() == 1) {
            Point2D snap = PolygonEditor.findSnapVertex(candidates.get(0), x, z, SNAP_RADIUS / pressPixelsPerBlock);
            applyVertex(snap.x, snap.z, vertexIndex, candidates.get(0).getId());
        } else {
            applyVertex(x, z, vertexIndex, null);
        }
    }

    private void applyVertex(double x, double z, int vertexIndex, String snappedRegionId) {
        if (!polygonEditor.isDrawingPolygon()) {
            return;
        }
        if (vertexIndex < 0) {
            polygonEditor.addVertex(x, z);
        } else {
            polygonEditor.moveVertex(vertexIndex, x, z);
        }
        polygonEditor.setSnappedRegionId(snappedRegionId);
    }

    /**
     * Selects the deepest region (in the parent hierarchy) with a polygon containing the point;
     * among equally deep ones, the one with the smallest such polygon.
     */
    private void selectRegionAt(double worldX, double worldZ) {
        Point2D point = new Point2D(worldX, worldZ);
        Map<String, Region> regions = ArdaRegionsClient.getRegionManager().getRegionsMap();
        Region best = null;
        int bestDepth = -1;
        double bestArea = 0;
        for (Region region : regions.values()) {
            for (Polygon polygon : region.getPolygons()) {
                if (!PolygonUtils.isPointInPolygon(point, polygon)) {
                    continue;
                }
                int depth = PolygonUtils.calculateRegionDepth(region, regions);
                double area = area(polygon);
                if (depth > bestDepth || (depth == bestDepth && area < bestArea)) {
                    best = region;
                    bestDepth = depth;
                    bestArea = area;
                }
            }
        }
        if (best != null) {
            regionSelectedCallback.accept(best.getId());
        }
    }

    private static double area(Polygon polygon) {
        List<Point2D> v = polygon.getVertices();
        double sum = 0;
        for (int i = 0; i < v.size(); i++) {
            Point2D a = v.get(i), b = v.get((i + 1) % v.size());
            sum += a.x * b.z - b.x * a.z;
        }
        return Math.abs(sum) / 2;
    }

    private static boolean isInMap(double mouseX, double mouseY, int mapX, int mapY, int mapWidth, int mapHeight) {
        return mouseX >= mapX && mouseX < mapX + mapWidth && mouseY >= mapY && mouseY < mapY + mapHeight;
    }

    /**
     * The screen's "Map Overlay" button: scaleToSize3(100) x scaleToSize3(20), centred at the top
     * of the map, scaleToSize3(4) below its edge.
     */
    private static boolean isOnOverlayButton(double mouseX, double mouseY, int mapX, int mapY, int mapWidth) {
        double scaleAdjustment = 3.0 / class_310.method_1551().method_22683().method_4495();
        int width = (int) (100 * scaleAdjustment);
        int height = (int) (20 * scaleAdjustment);
        int x = mapX + (mapWidth - width) / 2;
        int y = mapY + (int) (4 * scaleAdjustment);
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
