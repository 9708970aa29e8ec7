// Stand-in for Minecraft's DrawContext (class_332): not the real class; paints fills, text and textures through its matrix stack and scissor stack into a BufferedImage frame.
package net.minecraft;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

public class class_332 {
    private final Graphics2D graphics;
    private final class_4587 matrices = new class_4587();
    private final Deque<Rectangle> scissorStack = new ArrayDeque<>();

    /** Stand-in constructor: draws into frame, whose size is the scaled screen size. */
    public class_332(BufferedImage frame) {
        this.graphics = frame.createGraphics();
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    /** The scissor clip in screen space, then the matrix transform. */
    private Graphics2D prepare() {
        graphics.setTransform(new AffineTransform());
        graphics.setClip(scissorStack.peekLast());
        graphics.setTransform(matrices.transform());
        return graphics;
    }

    /** getMatrices */
    public class_4587 method_51448() {
        return matrices;
    }

    /** fill: ARGB colour, corners in either order, blended over what is there. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        prepare().setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** drawTextWithShadow(Text); returns the x after the text. */
    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return method_51433(textRenderer, text.getString(), x, y, color, true);
    }

    /** drawText(String, shadow) */
    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        return textRenderer.draw(prepare(), text, x, y, color, shadow);
    }

    /** drawCenteredTextWithShadow(Text) */
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_25300(textRenderer, text.getString(), centerX, y, color);
    }

    /** drawCenteredTextWithShadow(String) */
    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_51433(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color, true);
    }

    /**
     * drawTexture: the w x h rectangle at (x, y) shows the region (u, v, w, h) of a texture taken
     * to be textureWidth x textureHeight, so the registered image is sampled proportionally
     * (nearest pixel). An unknown id draws the game's magenta and black missing texture; a
     * destroyed one draws nothing.
     */
    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        class_1044 registered = class_310.method_1551().method_1531().method_4619(texture);
        BufferedImage image = registered != null ? registered.image() : MISSING;
        if (image == null || width <= 0 || height <= 0) {
            return;
        }
        double su = u / textureWidth * image.getWidth();
        double sv = v / textureHeight * image.getHeight();
        double sw = (double) width / textureWidth * image.getWidth();
        double sh = (double) height / textureHeight * image.getHeight();
        prepare().clipRect(x, y, width, height);
        AffineTransform place = new AffineTransform();
        place.translate(x, y);
        place.scale(width / sw, height / sh);
        place.translate(-su, -sv);
        graphics.drawImage(image, place, null);
    }

    /** enableScissor: clips later drawing to [x1, x2) x [y1, y2) in screen coordinates, within any enclosing scissor. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        Rectangle rect = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        Rectangle outer = scissorStack.peekLast();
        scissorStack.addLast(outer == null ? rect : rect.intersection(outer));
    }

    /** disableScissor: back to the enclosing scissor. */
    public void method_44380() {
        scissorStack.removeLast();
    }

    private static final BufferedImage MISSING = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

    static {
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                MISSING.setRGB(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
            }
        }
    }
}
