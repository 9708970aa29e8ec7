// Stand-in for Minecraft's TextRenderer (class_327): not the real class; a 9 px AWT font that measures and draws, with § colour codes.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class class_327 {
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    /** The 16 formatting colours of §0 .. §f. */
    private static final int[] FORMATTING = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    /** fontHeight */
    public final int field_2000 = 9;
    private final FontMetrics metrics;

    public class_327() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        this.metrics = g.getFontMetrics(FONT);
        g.dispose();
    }

    /** getWidth: formatting codes take no room. */
    public int method_1727(String text) {
        return metrics.stringWidth(strip(text));
    }

    /** trimToWidth: the longest start of the text that fits. */
    public String method_1714(String text, int width) {
        int end = 0;
        while (end < text.length() && method_1727(text.substring(0, end + 1)) <= width) {
            end++;
        }
        return text.substring(0, end);
    }

    /**
     * Draws text with its top at y (baseline y + 7) and returns the x after it (+1 with a shadow),
     * as the game does. A colour with no alpha bits counts as opaque; the shadow is the colour at a
     * quarter brightness, one pixel right and down.
     */
    int draw(Graphics2D g, String text, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        if (shadow) {
            drawLayer(g, text, x + 1, y + 1, color, true);
        }
        return drawLayer(g, text, x, y, color, false) + (shadow ? 1 : 0);
    }

    private int drawLayer(Graphics2D g, String text, int x, int y, int color, boolean shadow) {
        g.setFont(FONT);
        int current = color;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§' && i + 1 < text.length()) {
                x = drawRun(g, run, x, y, current, shadow);
                int code = "0123456789abcdef".indexOf(Character.toLowerCase(text.charAt(++i)));
                if (code >= 0) {
                    current = (color & 0xFF000000) | FORMATTING[code];
                } else if (Character.toLowerCase(text.charAt(i)) == 'r') {
                    current = color;
                }
            } else {
                run.append(c);
            }
        }
        return drawRun(g, run, x, y, current, shadow);
    }

    private int drawRun(Graphics2D g, StringBuilder run, int x, int y, int color, boolean shadow) {
        if (run.length() == 0) {
            return x;
        }
        int rgb = shadow ? (color & 0xFCFCFC) >> 2 : color & 0xFFFFFF;
        g.setColor(new Color((color & 0xFF000000) | rgb, true));
        g.drawString(run.toString(), x, y + 7);
        x += metrics.stringWidth(run.toString());
        run.setLength(0);
        return x;
    }

    private static String strip(String text) {
        return text.replaceAll("§.?", "");
    }
}
