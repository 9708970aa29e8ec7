package mc.ardacraft.ardaregions.client.screen.editor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.network.ClientRegionNetworking;
import mc.ardacraft.ardaregions.client.screen.widget.RegionDetailsPanel;
import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_310;

/**
 * State of the polygon being drawn or edited, in world coordinates (x, z). Finishing commits it:
 * to the details panel's draft list while a new region is being created, otherwise as an update
 * of the existing region sent to the server.
 */
public class PolygonEditor {
    private final Consumer<double[]> viewportChangedCallback;
    private final RegionDetailsPanel panel;

    private boolean drawing = false;
    private String regionId;
    /**
     * -1 while drawing a new polygon, else the index of the polygon being edited.
     */
    private int polygonIndex = -1;
    /**
     * Whether drawing started in the panel's create mode, so the polygon belongs to the draft.
     */
    private boolean draft;
    /**
     * The polygon being edited, or null for a new one; its world is kept on commit.
     */
    private Polygon original;
    private final List<Point2D> points = new ArrayList<>();
    private int draggedVertexIndex = -1;
    private int lastClickedVertexIndex = -1;
    private String snappedRegionId;

    public PolygonEditor(Consumer<double[]> viewportChangedCallback, RegionDetailsPanel panel) {
        this.viewportChangedCallback = viewportChangedCallback;
        this.panel = panel;
    }

    /**
     * Starts drawing a new polygon (polygonIndex -1) or editing polygon polygonIndex of the region,
     * or of the draft while a new region is being created. Editing re-centres the map on the
     * polygon. An index that no longer exists starts nothing.
     */
    public void startPolygonDrawing(String regionId, int polygonIndex) {
        cancelPolygonDrawing();
        Polygon polygon = null;
        boolean creating = panel.isCreatingNew();
        if (polygonIndex >= 0) {
            List<Polygon> polygons = creating ? panel.getTemporaryPolygons() : regionPolygons(regionId);
            if (polygonIndex >= polygons.size()) {
                return;
            }
            polygon = polygons.get(polygonIndex);
        }
        this.regionId = regionId;
        this.polygonIndex = polygonIndex;
        this.draft = creating;
        this.original = polygon;
        this.drawing = true;
        if (polygon != null && !polygon.getVertices().isEmpty()) {
            double sumX = 0, sumZ = 0;
            for (Point2D vertex : polygon.getVertices()) {
                points.add(new Point2D(vertex.x, vertex.z));
                sumX += vertex.x;
                sumZ += vertex.z;
            }
            viewportChangedCallback.accept(new double[]{sumX / points.size(), sumZ / points.size()});
        }
    }

    private static List<Polygon> regionPolygons(String regionId) {
        Region region = ArdaRegionsClient.getRegionManager().getRegionsMap().get(regionId);
        return region != null ? region.getPolygons() : List.of();
    }

    /**
     * Inserts a vertex after the last clicked one (at the end when none is), and makes it the last
     * clicked one, so clicking an edge's start vertex and then a point inserts into that edge.
     */
    public void addVertex(double x, double z) {
        int index = lastClickedVertexIndex >= 0 ? lastClickedVertexIndex + 1 : points.size();
        points.add(index, new Point2D(x, z));
        lastClickedVertexIndex = index;
    }

    public void moveVertex(int index, double x, double z) {
        if (index >= 0 && index < points.size()) {
            points.set(index, new Point2D(x, z));
        }
    }

    /**
     * Removes a vertex. The vertex before it becomes the last clicked one when the removed vertex
     * was (so repeated removal walks backwards), and later indices shift down.
     */
    public void removeVertex(int index) {
        if (index < 0 || index >= points.size()) {
            return;
        }
        points.remove(index);
        draggedVertexIndex = -1;
        if (lastClickedVertexIndex >= index) {
            lastClickedVertexIndex = Math.min(lastClickedVertexIndex - 1, points.size() - 1);
        }
    }

    /**
     * Index of the vertex nearest to (x, z) within maxDistance blocks, or -1.
     */
    public int findVertexNear(double x, double z, double maxDistance) {
        int best = -1;
        double bestDistance = maxDistance;
        for (int i = 0; i < points.size(); i++) {
            double distance = Math.hypot(points.get(i).x - x, points.get(i).z - z);
            if (distance <= bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Regions other than the one being drawn with a vertex within maxDistance blocks of (x, z),
     * sorted by name (case-insensitive, the id standing in for a missing name).
     */
    public List<Region> findSnapCandidates(double x, double z, double maxDistance) {
        List<Region> candidates = new ArrayList<>();
        for (Region region : ArdaRegionsClient.getRegionManager().getAllRegions()) {
            if (!region.getId().equals(regionId) && findSnapVertex(region, x, z, maxDistance) != null) {
                candidates.add(region);
            }
        }
        candidates.sort(Comparator.comparing(PolygonEditor::displayName, String.CASE_INSENSITIVE_ORDER));
        return candidates;
    }

    private static String displayName(Region region) {
        return region.getName() != null && !region.getName().isEmpty() ? region.getName() : region.getId();
    }

    /**
     * The region's vertex nearest to (x, z) within maxDistance blocks, or null.
     */
    public static Point2D findSnapVertex(Region region, double x, double z, double maxDistance) {
        Point2D best = null;
        double bestDistance = maxDistance;
        for (Polygon polygon : region.getPolygons()) {
            for (Point2D vertex : polygon.getVertices()) {
                double distance = Math.hypot(vertex.x - x, vertex.z - z);
                if (distance <= bestDistance) {
                    best = vertex;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /**
     * Commits the polygon and stops drawing. Needs at least three vertices; with fewer nothing
     * happens and false is returned. A polygon whose draft or region has gone meanwhile is
     * dropped.
     */
    public boolean finishPolygon() {
        if (!drawing || points.size() < 3) {
            return false;
        }
        String world = original != null ? original.getWorld() : playerWorld();
        if (draft) {
            List<Polygon> drafts = panel.getTemporaryPolygons();
            Polygon polygon = new Polygon(points, parseInt(panel.minYField.method_1882(), 0),
                parseInt(panel.maxYField.method_1882(), 256), world);
            if (panel.isCreatingNew() && polygonIndex < 0) {
                panel.addTemporaryPolygon(polygon);
            } else if (panel.isCreatingNew() && polygonIndex < drafts.size()) {
                drafts.set(polygonIndex, polygon);
                panel.updatePolygonButtonWidgets();
            }
        } else {
            Region region = ArdaRegionsClient.getRegionManager().getRegionsMap().get(regionId);
            if (region != null && polygonIndex < region.getPolygons().size()) {
                sendUpdate(region, world);
            }
        }
        cancelPolygonDrawing();
        return true;
    }

    /**
     * Sends the region with the drawn polygon added or replaced. Name, description, parent and Y
     * bounds come from the panel's form when it shows this region, as Save sends them (Y falls
     * back to -64 and 512 like the panel's); if another region was selected meanwhile, they come
     * from the region itself. Discoverable comes from the region's metadata, as the panel reads it.
     */
    private void sendUpdate(Region region, String world) {
        Region shown = panel.getCurrentRegion();
        boolean fromForm = shown != null && shown.getId().equals(region.getId());
        String name = fromForm ? panel.nameField.method_1882() : region.getName();
        String description = fromForm ? panel.descriptionField.method_1882() : region.getDescription();
        String parentId = fromForm ? panel.parentDropdown.getSelectedParentId() : region.getParentId();
        int minY = parseInt(fromForm ? panel.minYField.method_1882() : region.getMetadata("minY"), -64);
        int maxY = parseInt(fromForm ? panel.maxYField.method_1882() : region.getMetadata("maxY"), 512);
        Object discoverableObj = region.getMetadata("discoverable");
        boolean discoverable = discoverableObj instanceof Boolean ? (Boolean) discoverableObj : true;

        List<Polygon> polygons = new ArrayList<>(region.getPolygons());
        Polygon polygon = new Polygon(points, minY, maxY, world);
        if (polygonIndex < 0) {
            polygons.add(polygon);
        } else {
            polygons.set(polygonIndex, polygon);
        }
        ClientRegionNetworking.sendUpdateRegion(region.getId(), name, parentId, description, polygons,
            discoverable, minY, maxY);
    }

    private static int parseInt(Object value, int fallback) {
        try {
            return value != null ? Integer.parseInt(value.toString().trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The player's world id as ClientRegionManager builds it, e.g. "minecraft:overworld".
     */
    private static String playerWorld() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return "minecraft:overworld";
        }
        return client.field_1724.method_37908().method_27983().method_29177().toString();
    }

    /**
     * Stops drawing without committing anything.
     */
    public void cancelPolygonDrawing() {
        drawing = false;
        regionId = null;
        polygonIndex = -1;
        original = null;
        points.clear();
        draggedVertexIndex = -1;
        lastClickedVertexIndex = -1;
        snappedRegionId = null;
    }

    public boolean isDrawingPolygon() {
        return drawing;
    }

    /**
     * The live vertex list (never null, empty when not drawing).
     */
    public List<Point2D> getDrawingPolygonPoints() {
        return points;
    }

    public int getDraggedVertexIndex() {
        return draggedVertexIndex;
    }

    public void setDraggedVertexIndex(int index) {
        draggedVertexIndex = index;
    }

    public int getLastClickedVertexIndex() {
        return lastClickedVertexIndex;
    }

    public void setLastClickedVertexIndex(int index) {
        lastClickedVertexIndex = index;
    }

    /**
     * The region the last placed vertex snapped to, or null.
     */
    public String getSnappedRegionId() {
        return snappedRegionId;
    }

    public void setSnappedRegionId(String regionId) {
        snappedRegionId = regionId;
    }
}
