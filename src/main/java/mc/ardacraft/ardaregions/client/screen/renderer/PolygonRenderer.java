/*
 * Each public render method builds a Projection from the given centre and zoom, sets a clip to the
 * map rectangle, draws, and clears the clip in a finally block so that an exception while drawing
 * cannot leave it set. Every outline and drawing edge goes through drawEdge, which projects both
 * ends, trims the segment to the map, then paints square fills along it. Later fills cover earlier
 * ones, so the order of calls inside each method decides which outline shows where lines overlap.
 */
package mc.ardacraft.ardaregions.client.screen.renderer;

import java.util.List;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils;
import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Draws region outlines and the polygon being drawn on the map, clipped to the map rectangle.
 * Lines are runs of small fills stepped along each edge after cutting the edge to the map.
 */
public class PolygonRenderer {
    /**
     * ARGB colours; each has alpha 0xFF, so all outlines and markers are fully opaque.
     */
    private static final int REGION_COLOR = 0xFF3399FF;
    private static final int SELECTED_COLOR = 0xFFFFDD00;
    private static final int SNAPPED_COLOR = 0xFF33FF66;
    private static final int DRAFT_COLOR = 0xFFFF8800;
    private static final int DRAWING_COLOR = 0xFF00FFFF;
    private static final int CLOSING_EDGE_COLOR = 0xFF007F7F;
    private static final int VERTEX_COLOR = 0xFFFFFFFF;
    private static final int LAST_CLICKED_VERTEX_COLOR = 0xFFFFDD00;
    private static final int DRAGGED_VERTEX_COLOR = 0xFFFF3333;

    private final class_327 textRenderer;

    /**
     * The scissor takes GUI coordinates, so screenHeight is not needed.
     */
    public PolygonRenderer(class_327 textRenderer, int screenHeight) {
        this.textRenderer = textRenderer;
    }

    /**
     * Draws every region's polygons, then the draft polygons of a region being created (null when
     * none), then the snapped and the selected region on top with thicker lines.
     */
    public void renderRegionPolygons(class_332 context, int mapX, int mapY, int mapWidth, int mapHeight,
                                     double centerX, double centerZ, int zoomLevel, double zoomScale,
                                     String selectedRegionId, List<Polygon> temporaryPolygons, String snappedRegionId) {
        // Opens the clip before anything is drawn; the matching call in the finally block closes
        // it on every path.
        context.method_44379(mapX, mapY, mapX + mapWidth, mapY + mapHeight);
        try {
            Projection p = new Projection(mapX, mapY, mapWidth, mapHeight, centerX, centerZ, zoomLevel, zoomScale);
            Region selected = null;
            Region snapped = null;
            // The selected id is checked first, so a region that is both selected and snapped is
            // drawn once, in the selected colour. A null id equals no region id, so nothing is
            // held back.
            for (Region region : ArdaRegionsClient.getRegionManager().getAllRegions()) {
                if (region.getId().equals(selectedRegionId)) {
                    selected = region;
                } else if (region.getId().equals(snappedRegionId)) {
                    snapped = region;
                } else {
                    drawPolygons(context, p, region.getPolygons(), 1, REGION_COLOR);
                }
            }
            // Drawn after the plain outlines and before snapped and selected, so those two stay
            // visible over a draft polygon.
            if (temporaryPolygons != null) {
                drawPolygons(context, p, temporaryPolygons, 2, DRAFT_COLOR);
            }
            if (snapped != null) {
                drawPolygons(context, p, snapped.getPolygons(), 2, SNAPPED_COLOR);
            }
            if (selected != null) {
                drawPolygons(context, p, selected.getPolygons(), 2, SELECTED_COLOR);
            }
        } finally {
            context.method_44380();
        }
    }

    /**
     * Draws the polygon being drawn: its edges, a dimmer closing edge from the last vertex back to
     * the first, its vertices (the dragged one red, the last clicked one yellow) and a line
     * with the vertex count and the keys that finish or cancel.
     */
    public void renderPolygonDrawing(class_332 context, int mapX, int mapY, int mapWidth, int mapHeight,
                                     double centerX, double centerZ, int zoomLevel, double zoomScale,
                                     List<Point2D> points, int draggedVertexIndex, int lastClickedVertexIndex) {
        context.method_44379(mapX, mapY, mapX + mapWidth, mapY + mapHeight);
        try {
            Projection p = new Projection(mapX, mapY, mapWidth, mapHeight, centerX, centerZ, zoomLevel, zoomScale);
            int n = points.size();
            for (int i = 0; i + 1 < n; i++) {
                drawEdge(context, p, points.get(i), points.get(i + 1), 2, DRAWING_COLOR);
            }
            // Two points already form one edge, so a closing edge is drawn only from three points
            // on.
            if (n >= 3) {
                drawEdge(context, p, points.get(n - 1), points.get(0), 1, CLOSING_EDGE_COLOR);
            }
            for (int i = 0; i < n; i++) {
                int x = (int) Math.floor(p.screenX(points.get(i).x));
                int y = (int) Math.floor(p.screenY(points.get(i).z));
                int color = i == draggedVertexIndex ? DRAGGED_VERTEX_COLOR
                    : i == lastClickedVertexIndex ? LAST_CLICKED_VERTEX_COLOR : VERTEX_COLOR;
                // The marker is 2r+1 pixels wide, so 5 normally and 7 when dragged or last
                // clicked. The black square drawn first is one pixel larger on each side and shows
                // as a border. An index of -1 matches no vertex.
                int r = i == draggedVertexIndex || i == lastClickedVertexIndex ? 3 : 2;
                context.method_25294(x - r - 1, y - r - 1, x + r + 2, y + r + 2, 0xFF000000);
                context.method_25294(x - r, y - r, x + r + 1, y + r + 1, color);
            }
            String hint = n + " pts - Enter: finish, Esc: cancel";
            int textX = mapX + 5;
            int textY = mapY + mapHeight - 28;
            // A half-transparent black box (alpha 0x80) padded by 2 pixels and sized to the hint's
            // text width keeps the text readable over map tiles.
            context.method_25294(textX - 2, textY - 2, textX + textRenderer.method_1727(hint) + 2, textY + 10, 0x80000000);
            context.method_27535(textRenderer, class_2561.method_43470(hint), textX, textY, 0xFFFFFFFF);
        } finally {
            context.method_44380();
        }
    }

    private void drawPolygons(class_332 context, Projection p, List<Polygon> polygons, int thickness, int color) {
        for (Polygon polygon : polygons) {
            List<Point2D> vertices = polygon.getVertices();
            for (int i = 0; i < vertices.size(); i++) {
                // The modulo wraps the last vertex back to the first, closing the ring. A
                // one-vertex polygon draws a single square; an empty one draws nothing.
                drawEdge(context, p, vertices.get(i), vertices.get((i + 1) % vertices.size()), thickness, color);
            }
        }
    }

    private void drawEdge(class_332 context, Projection p, Point2D from, Point2D to, int thickness, int color) {
        double x0 = p.screenX(from.x);
        double y0 = p.screenY(from.z);
        double x1 = p.screenX(to.x);
        double y1 = p.screenY(to.z);
        // Cut the edge to the map rectangle (Liang-Barsky), so a long edge of a zoomed-in map costs
        // only its visible part.
        double dx = x1 - x0;
        double dy = y1 - y0;
        double t0 = 0;
        double t1 = 1;
        double[] pk = {-dx, dx, -dy, dy};
        // The left and top bounds sit one pixel outside the map. Example: map x from 0 to 100, a
        // horizontal edge from x0 = -50 to x1 = 150 gives t0 = -49 / -200 = 0.245 and t1 = 150 /
        // 200 = 0.75, so it is drawn from x = -1 to x = 100.
        double[] qk = {x0 - (p.mapX - 1), (p.mapX + p.mapWidth) - x0, y0 - (p.mapY - 1), (p.mapY + p.mapHeight) - y0};
        for (int k = 0; k < 4; k++) {
            if (pk[k] == 0) {
                // An edge parallel to this boundary and wholly outside it is dropped.
                if (qk[k] < 0) {
                    return;
                }
            } else {
                double t = qk[k] / pk[k];
                if (pk[k] < 0) {
                    t0 = Math.max(t0, t);
                } else {
                    t1 = Math.min(t1, t);
                }
                // The entry parameter has passed the exit parameter, so no part of the edge is
                // inside the map.
                if (t0 > t1) {
                    return;
                }
            }
        }
        double sx = x0 + t0 * dx;
        double sy = y0 + t0 * dy;
        double ex = x0 + t1 * dx;
        double ey = y0 + t1 * dy;
        // One fill per pixel along the longer axis leaves no gaps. A zero-length edge gives steps
        // 0 and still paints one square.
        int steps = (int) Math.ceil(Math.max(Math.abs(ex - sx), Math.abs(ey - sy)));
        // Centres each square on the line. Thickness 2 gives half 1, covering the pixel before and
        // the one on the line; thickness 1 gives half 0.
        int half = thickness / 2;
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            int x = (int) Math.floor(sx + t * (ex - sx)) - half;
            int y = (int) Math.floor(sy + t * (ey - sy)) - half;
            context.method_25294(x, y, x + thickness, y + thickness, color);
        }
    }

    /**
     * World to screen, as MapRenderer places tiles.
     */
    private static final class Projection {
        final int mapX, mapY, mapWidth, mapHeight;
        final double centerX, centerZ, pixelsPerBlock;

        Projection(int mapX, int mapY, int mapWidth, int mapHeight, double centerX, double centerZ, int zoomLevel, double zoomScale) {
            this.mapX = mapX;
            this.mapY = mapY;
            this.mapWidth = mapWidth;
            this.mapHeight = mapHeight;
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.pixelsPerBlock = MapCoordinateUtils.calculatePixelsPerBlock(zoomLevel, zoomScale);
        }

        double screenX(double worldX) {
            // Map centre plus the offset scaled by pixels per block. Example: mapX 10, mapWidth
            // 200, centerX 100, 2 pixels per block, worldX 105 gives 10 + 100 + 10 = 120.
            return mapX + mapWidth / 2.0 + (worldX - centerX) * pixelsPerBlock;
        }

        double screenY(double worldZ) {
            // World z grows downward on screen, matching screen y.
            return mapY + mapHeight / 2.0 + (worldZ - centerZ) * pixelsPerBlock;
        }
    }
}
