package mc.ardacraft.ardaregions.client.config;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils;

/**
 * Works out the world area covered by a processed tileset, laid out as
 * {@code <tilesDir>/<zoom>/<x>_<z>.png}. Zoom 1 is read if present, else the lowest zoom present.
 */
public class TilesetBoundsCalculator {
    private static final Pattern TILE_NAME = Pattern.compile("(-?\\d+)_(-?\\d+)\\.png");

    /**
     * @return {x, z} of the west/north corner in blocks, or null when there are no tiles
     */
    public static double[] calculateTopLeft(File tilesDir) {
        double[] bounds = calculateBounds(tilesDir);
        return bounds == null ? null : new double[]{bounds[0], bounds[2]};
    }

    /**
     * @return {minX, maxX, minZ, maxZ} in blocks, from the west/north edge of the first tiles to the
     *         east/south edge of the last ones, or null when there are no tiles
     */
    public static double[] calculateBounds(File tilesDir) {
        File[] zoomDirs = tilesDir.listFiles(File::isDirectory);
        if (zoomDirs == null) {
            return null;
        }
        int zoom = Integer.MAX_VALUE;
        for (File dir : zoomDirs) {
            if (dir.getName().matches("\\d+") && Integer.parseInt(dir.getName()) >= 1) {
                zoom = Math.min(zoom, Integer.parseInt(dir.getName()));
            }
        }
        if (zoom == Integer.MAX_VALUE) {
            return null;
        }

        String[] names = new File(tilesDir, String.valueOf(zoom)).list();
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (String name : names != null ? names : new String[0]) {
            Matcher matcher = TILE_NAME.matcher(name);
            if (matcher.matches()) {
                int x = Integer.parseInt(matcher.group(1));
                int z = Integer.parseInt(matcher.group(2));
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
            }
        }
        if (minX == Integer.MAX_VALUE) {
            return null;
        }

        double blocksPerTile = MapCoordinateUtils.blocksPerTile(zoom);
        return new double[]{minX * blocksPerTile, (maxX + 1) * blocksPerTile,
                            minZ * blocksPerTile, (maxZ + 1) * blocksPerTile};
    }
}
