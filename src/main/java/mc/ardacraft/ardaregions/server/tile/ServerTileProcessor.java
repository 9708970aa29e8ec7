package mc.ardacraft.ardaregions.server.tile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Turns BlueMap low-res tiles into processed 256x256 RGBA tiles and reads and writes processed
 * tile files (PNG).
 */
public class ServerTileProcessor {

    public static final int TILE_SIZE = 256;

    public static class ProcessedTileData {
        public final int width;
        public final int height;
        // R,G,B,A per pixel, row by row
        public final byte[] rgbaData;

        public ProcessedTileData(int width, int height, byte[] rgbaData) {
            this.width = width;
            this.height = height;
            this.rgbaData = rgbaData;
        }
    }

    /**
     * Samples the top width x width colour square of a BlueMap tile (BlueMap stores height and
     * light data below it). The image is one pixel wider than the tile spacing (501 px for 500
     * blocks), so processed pixel p samples source pixel floor(p * (width - 1) / 256).
     */
    public static ProcessedTileData processBlueMapTile(File pngFile) throws IOException {
        BufferedImage image = readImage(pngFile);
        int span = image.getWidth() - 1;
        byte[] rgba = new byte[TILE_SIZE * TILE_SIZE * 4];
        for (int py = 0; py < TILE_SIZE; py++) {
            for (int px = 0; px < TILE_SIZE; px++) {
                int argb = image.getRGB(px * span / TILE_SIZE, py * span / TILE_SIZE);
                putPixel(rgba, (py * TILE_SIZE + px) * 4, argb);
            }
        }
        return new ProcessedTileData(TILE_SIZE, TILE_SIZE, rgba);
    }

    public static ProcessedTileData readProcessedTile(File file) throws IOException {
        BufferedImage image = readImage(file);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
        byte[] rgba = new byte[width * height * 4];
        for (int i = 0; i < argb.length; i++) {
            putPixel(rgba, i * 4, argb[i]);
        }
        return new ProcessedTileData(width, height, rgba);
    }

    public static void writeProcessedTile(ProcessedTileData tile, File file) throws IOException {
        BufferedImage image = new BufferedImage(tile.width, tile.height, BufferedImage.TYPE_INT_ARGB);
        byte[] rgba = tile.rgbaData;
        for (int i = 0; i < tile.width * tile.height; i++) {
            int o = i * 4;
            int argb = (rgba[o + 3] & 0xFF) << 24 | (rgba[o] & 0xFF) << 16 | (rgba[o + 1] & 0xFF) << 8 | (rgba[o + 2] & 0xFF);
            image.setRGB(i % tile.width, i / tile.width, argb);
        }
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    private static BufferedImage readImage(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException("Not a readable image: " + file);
        }
        return image;
    }

    private static void putPixel(byte[] rgba, int offset, int argb) {
        rgba[offset] = (byte) (argb >> 16);
        rgba[offset + 1] = (byte) (argb >> 8);
        rgba[offset + 2] = (byte) argb;
        rgba[offset + 3] = (byte) (argb >>> 24);
    }
}
