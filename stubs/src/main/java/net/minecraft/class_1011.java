// Stand-in for Minecraft's NativeImage (class_1011): not the real class; pixels kept as ints in the game's ABGR order (little-endian RGBA).
package net.minecraft;

public final class class_1011 implements AutoCloseable {
    private final class_1012 format;
    private final int width;
    private final int height;
    private int[] pixels;

    public class_1011(class_1012 format, int width, int height, boolean useStb) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** getWidth */
    public int method_4307() {
        return width;
    }

    /** getHeight */
    public int method_4323() {
        return height;
    }

    /** getColor: ABGR */
    public int method_4315(int x, int y) {
        return pixels()[index(x, y)];
    }

    /** setColor: ABGR */
    public void method_4305(int x, int y, int color) {
        pixels()[index(x, y)] = color;
    }

    /** Frees the pixels; using the image afterwards throws, as in the game. */
    @Override
    public void close() {
        pixels = null;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return y * width + x;
    }

    private int[] pixels() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return pixels;
    }

    /** Format */
    public enum class_1012 {
        /** RGBA */
        field_4997
    }
}
