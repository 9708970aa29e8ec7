package mc.ardacraft.ardaregions.client.screen.renderer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import mc.ardacraft.ardaregions.client.config.MapOverlayConfig;
import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Renders a map overlay image on the tile map.
 * The overlay has fixed dimensions in world coordinates (blocks) based on the config.
 */
public class MapOverlayRenderer {
    
    /**
     * Upper bound for the longer side of the uploaded texture. Larger images are scaled down in
     * loadTexture with their aspect ratio kept.
     */
    private static final int MAX_TEXTURE_SIZE = 16384; // Maximum texture dimension
    /**
     * One fixed id is shared by every load, so only one overlay texture exists at a time.
     * reloadTexture destroys it before the next load registers it again.
     */
    private static final class_2960 OVERLAY_TEXTURE_ID = new class_2960("ardaregions", "map_overlay");
    
    private final MapOverlayConfig config;
    private class_2960 cachedTexture = null;
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * Zero means not yet known. getWorldHeight treats any positive value as already computed.
     */
    private double worldHeight = 0; // Height in blocks (calculated from aspect ratio)
    /**
     * Means a load was attempted, not that it succeeded.
     */
    private boolean textureLoaded = false;
    
    public MapOverlayRenderer(MapOverlayConfig config) {
        this.config = config;
    }
    
    /**
     * Render the map overlay on the map.
     * 
     * @param context Drawing context
     * @param mapX Map screen X position
     * @param mapY Map screen Y position
     * @param mapWidth Map screen width
     * @param mapHeight Map screen height
     * @param centerX Center X coordinate of the map view in world coordinates
     * @param centerZ Center Z coordinate of the map view in world coordinates
     * @param zoomLevel Current zoom level
     * @param zoomScale Current zoom scale factor
     * @param screenHeight Screen height (not used: the scissor takes GUI coordinates)
     * @param overlayOnlyMode Map editor mode flag (currently not used)
     */
    public void render(class_332 context, int mapX, int mapY, int mapWidth, int mapHeight,
                      double centerX, double centerZ, int zoomLevel, double zoomScale,
                      int screenHeight, boolean overlayOnlyMode) {
        // Don't render if overlay is disabled
        if (!config.isEnabled()) {
            return;
        }
        
        // Load texture if not already loaded
        if (!textureLoaded) {
            // Loading runs at most once until reloadTexture clears the flag. A failed load leaves
            // cachedTexture null and is not retried every frame.
            loadTexture();
        }
        
        if (cachedTexture == null) {
            return; // No texture to render
        }
        
        // Enable scissor for map area
        context.method_44379(mapX, mapY, mapX + mapWidth, mapY + mapHeight);
        
        // The scissor set above is cleared in the outer finally, so the off-screen early return
        // below still leaves it balanced.
        try {
            // Calculate pixels per block at current zoom
            double pixelsPerBlock = MapCoordinateUtils.calculatePixelsPerBlock(zoomLevel, zoomScale);
            
            // Calculate overlay size in pixels
            double overlayScreenWidth = config.getWorldSize() * pixelsPerBlock;
            // worldHeight comes from the image aspect ratio, so the drawn height follows the image
            // rather than a configured value.
            double overlayScreenHeight = worldHeight * pixelsPerBlock;
            
            // Calculate overlay position in world coordinates (already top-left corner)
            double overlayWorldX = config.getWorldX();
            double overlayWorldZ = config.getWorldZ();
            
            // Convert world coordinates to screen coordinates
            // (worldX, worldZ) is the top-left corner of the overlay in world coordinates
            // screenX = mapX + (width / 2) + (worldX - centerX) * pixelsPerBlock
            // screenY = mapY + (height / 2) + (worldZ - centerZ) * pixelsPerBlock
            double worldOffsetX = overlayWorldX - centerX;
            double worldOffsetZ = overlayWorldZ - centerZ;
            
            // The int cast truncates toward zero, so -3.7 becomes -3. This matches how MapRenderer
            // places tiles, so the overlay and the tiles line up.
            int overlayScreenX = (int) (mapX + mapWidth / 2.0 + worldOffsetX * pixelsPerBlock);
            int overlayScreenY = (int) (mapY + mapHeight / 2.0 + worldOffsetZ * pixelsPerBlock);
            
            // Cast to int for bounds checking
            int overlayScreenWidthInt = (int) overlayScreenWidth;
            int overlayScreenHeightInt = (int) overlayScreenHeight;
            
            // Check if overlay is visible on screen
            if (overlayScreenX + overlayScreenWidthInt <= mapX || overlayScreenX >= mapX + mapWidth ||
                overlayScreenY + overlayScreenHeightInt <= mapY || overlayScreenY >= mapY + mapHeight) {
                return; // Overlay is not visible, skip rendering
            }
            
            // Calculate scale factor (always scale to match calculated size for correct aspect ratio)
            float scaleX = (float) overlayScreenWidthInt / imageWidth;
            // The factor maps image pixels to screen pixels. A 4096x2048 image drawn 1024x512 gets
            // 0.25 on both axes; one drawn under a pixel wide gets 0 and shows nothing.
            float scaleY = (float) overlayScreenHeightInt / imageHeight;
            
            // Render overlay image
            class_4587 matrices = context.method_51448();
            // The push is popped in finally so the translate and scale never leak into later
            // drawing.
            matrices.method_22903();
            try {
                // Translate comes before scale so the offset stays in screen pixels and only the
                // image extent is scaled. Reversing the order would scale the position too.
                matrices.method_46416(overlayScreenX, overlayScreenY, 0);
                matrices.method_22905(scaleX, scaleY, 1.0f);
                
                // The whole image is drawn at its own pixel size; the matrix scale set above
                // resizes it.
                context.method_25290(cachedTexture, 0, 0, 0, 0, imageWidth, imageHeight, imageWidth, imageHeight);
            } finally {
                matrices.method_22909();
            }
        } finally {
            context.method_44380();
        }
    }
    
    /**
     * Load the image file and create a texture.
     */
    private void loadTexture() {
        // This is set before any check so a missing, unreadable or undecodable file is not read
        // again on every frame.
        textureLoaded = true; // Mark as attempted to avoid repeated attempts
        
        File imageFile = config.getImageFile();
        if (imageFile == null) {
            return; // No image file configured
        }
        
        if (!imageFile.exists()) {
            // File doesn't exist yet, that's okay - overlay will not be shown
            return;
        }
        
        if (!imageFile.canRead()) {
            return;
        }
        
        try {
            // Read image using Java ImageIO
            BufferedImage bufferedImage;
            
            try (FileInputStream fis = new FileInputStream(imageFile)) {
                bufferedImage = ImageIO.read(fis);
            }
            
            // ImageIO returns null when no installed reader recognises the format.
            if (bufferedImage == null) {
                return;
            }
            
            // Convert to ARGB if necessary
            if (bufferedImage.getType() != BufferedImage.TYPE_INT_ARGB) {
                // Other image types are redrawn onto an ARGB canvas of the same size, so the
                // scaling and pixel loop below work on one layout.
                BufferedImage converted = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
                converted.getGraphics().drawImage(bufferedImage, 0, 0, null);
                bufferedImage = converted;
            }
            
            int srcWidth = bufferedImage.getWidth();
            int srcHeight = bufferedImage.getHeight();
            int maxSrcDim = Math.max(srcWidth, srcHeight);
            
            // Scale down if larger than MAX_TEXTURE_SIZE
            if (maxSrcDim > MAX_TEXTURE_SIZE) {
                // A 20000x10000 image gives a scale of 0.8192 and a target of 16384x8192.
                double scale = (double) MAX_TEXTURE_SIZE / maxSrcDim;
                // Math.max keeps a very thin image at least one pixel on each side.
                int targetWidth = Math.max(1, (int) Math.round(srcWidth * scale));
                int targetHeight = Math.max(1, (int) Math.round(srcHeight * scale));
                
                BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = scaled.createGraphics();
                try {
                    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2d.drawImage(bufferedImage, 0, 0, targetWidth, targetHeight, null);
                } finally {
                    // Disposed even if drawing throws.
                    g2d.dispose();
                }
                
                bufferedImage = scaled;
            }
            
            imageWidth = bufferedImage.getWidth();
            imageHeight = bufferedImage.getHeight();
            
            // Calculate world height from aspect ratio
            double aspectRatio = (double) imageHeight / imageWidth;
            // For example, worldSize 2000 with a 1600x900 image gives 2000 * 0.5625 = 1125 blocks.
            this.worldHeight = config.getWorldSize() * aspectRatio;
            
            // Convert BufferedImage to NativeImage
            // NativeImage pixel format: ABGR (alpha, blue, green, red)
            // BufferedImage pixel format: ARGB (alpha, red, green, blue)
            class_1011 nativeImage = new class_1011(class_1011.class_1012.field_4997, imageWidth, imageHeight, false);
            
            // Convert pixel data
            for (int y = 0; y < imageHeight; y++) {
                // Red and blue swap places while alpha and green stay, so 0xFF112233 becomes
                // 0xFF332211.
                for (int x = 0; x < imageWidth; x++) {
                    int argb = bufferedImage.getRGB(x, y);
                    int a = (argb >>> 24) & 0xFF;
                    int r = (argb >>> 16) & 0xFF;
                    int g = (argb >>> 8) & 0xFF;
                    int b = argb & 0xFF;
                    int abgr = (a << 24) | (b << 16) | (g << 8) | r;
                    nativeImage.method_4305(x, y, abgr);
                }
            }
            
            // Create texture and register it
            class_310 client = class_310.method_1551();
            class_1043 texture = new class_1043(nativeImage);
            client.method_1531().method_4616(OVERLAY_TEXTURE_ID, texture);
            
            // This is set only after registration, so any exception above leaves cachedTexture
            // null and render draws nothing.
            cachedTexture = OVERLAY_TEXTURE_ID;
        } catch (IOException e) {
            // Silently fail - overlay will not be shown
        } catch (Exception e) {
            // Silently fail - overlay will not be shown
        }
    }
    
    /**
     * Get the calculated world height for the overlay.
     * Reads the image file's dimensions if the height is not yet known and calculates height from aspect ratio.
     * 
     * @return The calculated world height in blocks, or 80% of the world size if it can't be determined
     */
    private double getWorldHeight() {
        // If worldHeight is already calculated, return it
        if (worldHeight > 0) {
            // This runs before the texture has loaded, e.g. when bounds are requested for a
            // disabled-then-enabled overlay.
            return worldHeight;
        }
        
        // Try to read image dimensions even if texture not loaded yet
        File imageFile = config.getImageFile();
        if (imageFile != null && imageFile.exists()) {
            try {
                // Decodes the whole image on each call until loadTexture has set worldHeight. The
                // result here is not stored.
                BufferedImage img = ImageIO.read(imageFile);
                if (img != null) {
                    double aspectRatio = (double) img.getHeight() / img.getWidth();
                    return config.getWorldSize() * aspectRatio;
                }
            } catch (IOException e) {
                // Ignore
            }
        }
        
        // Default to 80% of world size if we can't determine aspect ratio
        return config.getWorldSize() * 0.8;
    }
    
    /**
     * Get the center coordinates of the overlay in world coordinates.
     * 
     * @return Array of [centerX, centerZ] or null if overlay is not enabled
     */
    public double[] getOverlayCenter() {
        if (!config.isEnabled()) {
            return null;
        }
        
        double calculatedWorldHeight = getWorldHeight();
        
        // Calculate center coordinates
        // (worldX, worldZ) is the top-left corner, so center is offset by half width/height
        double centerX = config.getWorldX() + config.getWorldSize() / 2.0;
        // With worldX 100 and worldSize 2000, centerX is 1100. Z uses the image-derived height the
        // same way.
        double centerZ = config.getWorldZ() + calculatedWorldHeight / 2.0;
        
        return new double[]{centerX, centerZ};
    }
    
    /**
     * Get the bounds of the overlay in world coordinates.
     * 
     * @return Array of [minX, maxX, minZ, maxZ] or null if overlay is not enabled
     */
    public double[] getOverlayBounds() {
        if (!config.isEnabled()) {
            return null;
        }
        
        // Calculate world height if not already calculated
        double calculatedWorldHeight = getWorldHeight();
        
        // (worldX, worldZ) is the top-left corner
        double minX = config.getWorldX();
        double maxX = config.getWorldX() + config.getWorldSize();
        double minZ = config.getWorldZ();
        // Z grows downward on screen in render, so maxZ is the bottom edge of the drawn overlay.
        double maxZ = config.getWorldZ() + calculatedWorldHeight;
        
        return new double[]{minX, maxX, minZ, maxZ};
    }
    
    /**
     * Reload the texture.
     */
    public void reloadTexture() {
        // The texture must be destroyed before the id is reused by the next load.
        if (cachedTexture != null) {
            // Destroy old texture
            class_310 client = class_310.method_1551();
            client.method_1531().method_4615(cachedTexture);
            cachedTexture = null;
        }
        // All derived state is cleared so the next render reloads the image and getWorldHeight
        // re-reads its dimensions.
        textureLoaded = false;
        imageWidth = 0;
        imageHeight = 0;
        worldHeight = 0;
    }
}
