package mc.ardacraft.ardaregions.client.screen.util;

/**
 * Map layout and world/tile/screen maths. A processed tile is 256 px and covers
 * blocksPerTile(zoomLevel) blocks on each axis: tile (x, z) covers blocks [x*bpt, (x+1)*bpt). On
 * screen a tile is drawn 256*zoomScale px wide, so a block is zoomScale*256/bpt px.
 */
public class MapCoordinateUtils {
    public static final int TILE_SIZE_PIXELS = 256;

    /**
     * Gap between the side panels and the map, and above and below the map. It leaves room for the
     * 3 px frame drawn outside the map. The vertical margins are equal, because the scissor calls
     * mirror the map rectangle against the screen height.
     */
    private static final int MAP_PADDING = 10;

    /**
     * 500 blocks at level 1, and 5 times more per level: 2500 at 2, 12500 at 3.
     */
    public static int blocksPerTile(int zoomLevel) {
        int blocks = 500;
        for (int level = 1; level < zoomLevel; level++) {
            blocks *= 5;
        }
        return blocks;
    }

    /**
     * @return {mapX, mapY, mapWidth, mapHeight}: the area between the side panels
     */
    public static int[] calculateMapBounds(int screenWidth, int screenHeight, int leftMargin, int rightMargin) {
        int mapX = leftMargin + MAP_PADDING;
        int mapWidth = screenWidth - leftMargin - rightMargin - 2 * MAP_PADDING;
        int mapHeight = screenHeight - 2 * MAP_PADDING;
        return new int[]{mapX, MAP_PADDING, mapWidth, mapHeight};
    }

    public static double calculatePixelsPerBlock(int zoomLevel, double zoomScale) {
        return zoomScale * TILE_SIZE_PIXELS / blocksPerTile(zoomLevel);
    }

    public static int worldToTileX(double worldX, int zoomLevel) {
        return (int) Math.floor(worldX / blocksPerTile(zoomLevel));
    }

    public static int worldToTileZ(double worldZ, int zoomLevel) {
        return (int) Math.floor(worldZ / blocksPerTile(zoomLevel));
    }

    /**
     * West edge of the tile, in blocks.
     */
    public static double tileXToWorldX(int tileX, int zoomLevel) {
        return (double) tileX * blocksPerTile(zoomLevel);
    }

    /**
     * North edge of the tile, in blocks.
     */
    public static double tileZToWorldZ(int tileZ, int zoomLevel) {
        return (double) tileZ * blocksPerTile(zoomLevel);
    }

    /**
     * World area shown in the map rectangle, whose centre shows (centerX, centerZ).
     *
     * @return {minX, maxX, minZ, maxZ}
     */
    public static double[] calculateViewportBounds(double centerX, double centerZ, int mapX, int mapY,
                                                   int mapWidth, int mapHeight, int zoomLevel, double zoomScale) {
        double pixelsPerBlock = calculatePixelsPerBlock(zoomLevel, zoomScale);
        double halfWidth = mapWidth / 2.0 / pixelsPerBlock;
        double halfHeight = mapHeight / 2.0 / pixelsPerBlock;
        return new double[]{centerX - halfWidth, centerX + halfWidth, centerZ - halfHeight, centerZ + halfHeight};
    }

    /**
     * Continuous zoom: one number for (level, scale), z = level - log5(scale), so the same z always
     * gives the same pixels per block (each step of 1 is a factor of 5). Larger means further out:
     * 0 is level 1 at scale 5.0 (closest), getMaxZoom() = 4 is level 3 at scale 0.2 (furthest, the
     * screen's default). Level 1 serves z below 2 and levels 2 and 3 one unit each, so the scale of
     * levels 2 and 3 stays within 0.2..1.
     */
    public static class ZoomLevel {
        public static final int MAX_LEVEL = 3;
        public static final double MIN_SCALE = 0.2;
        public static final double MAX_SCALE = 5.0;

        public static double getMinZoom() {
            return 0.0;
        }

        public static double getMaxZoom() {
            return MAX_LEVEL + 1.0;
        }

        public static double levelAndScaleToContinuousZoom(int level, double scale) {
            return level - Math.log(scale) / Math.log(5);
        }

        /**
         * @return {level, scale}; z is clamped to getMinZoom()..getMaxZoom()
         */
        public static double[] continuousZoomToLevelAndScale(double continuousZoom) {
            double z = Math.max(getMinZoom(), Math.min(getMaxZoom(), continuousZoom));
            int level = z < 2 ? 1 : z < 3 ? 2 : 3;
            double scale = Math.pow(5, level - z);
            return new double[]{level, Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale))};
        }
    }
}
