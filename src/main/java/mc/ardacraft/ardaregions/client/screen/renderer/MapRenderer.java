package mc.ardacraft.ardaregions.client.screen.renderer;

import mc.ardacraft.ardaregions.client.cache.ClientTileCache;
import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils;
import mc.ardacraft.ardaregions.util.TileCoord;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Renderer for map elements (sidebars, tiles, coordinates).
 */
public class MapRenderer {
    
    /**
     * Tile edge in screen pixels at zoomScale 1. renderTiles multiplies it by zoomScale.
     */
    private static final int TILE_SIZE_PIXELS = 256;
    /**
     * The frame is drawn outside the map rectangle, so it never covers tiles.
     */
    private static final int MAP_BORDER_SIZE = 3;
    
    private final ClientTileCache tileCache;
    private final class_327 textRenderer;
    /**
     * This is fixed at construction and used for the borders and the no-tiles warning. A renderer
     * kept across a screen size change would draw them with the old height.
     */
    private final int screenHeight; // Store screen height for the borders and the warning
    
    /**
     * Create a new MapRenderer.
     * 
     * @param tileCache Tile cache for texture lookups
     * @param textRenderer Text renderer for labels
     * @param screenHeight Screen height for the borders and the no-tiles warning
     */
    public MapRenderer(ClientTileCache tileCache, class_327 textRenderer, int screenHeight) {
        this.tileCache = tileCache;
        this.textRenderer = textRenderer;
        this.screenHeight = screenHeight;
    }
    
    /**
     * Render the left and right sidebar borders around the map.
     * Lighter on the left edge, darker on the right edge.
     * 
     * @param context Drawing context
     * @param screenWidth Screen width
     * @param leftMargin Left margin width
     * @param rightMargin Right margin width
     */
    public void renderSidebars(class_332 context, int screenWidth, int leftMargin, int rightMargin) {
        // Each sidebar border is two one-pixel columns: at leftMargin-2 and leftMargin-1, and at
        // screenWidth-rightMargin and +1.
        int borderTop = 0xFF555555;        // Lighter gray for top/left (highlight)
        int borderBottom = 0xFF000000;     // Black for bottom/right (shadow)
        
        // Left map border
        context.method_25294(leftMargin - 2, 0, leftMargin - 1, screenHeight, borderTop);      // Left edge - lighter (left side)
        context.method_25294(leftMargin - 1, 0, leftMargin, screenHeight, borderBottom);       // Right edge - darker (right side)
        
        // Right map border
        context.method_25294(screenWidth - rightMargin, 0, screenWidth - rightMargin + 1, screenHeight, borderTop);      // Left edge - lighter (left side)
        context.method_25294(screenWidth - rightMargin + 1, 0, screenWidth - rightMargin + 2, screenHeight, borderBottom); // Right edge - darker (right side)
    }
    
    /**
     * Render a warning message if no tiles are available.
     * 
     * @param context Drawing context
     * @param screenWidth Screen width
     * @param ticksSinceInit Number of ticks since initialization
     * @param tilesAvailable Whether tiles are available from server
     * @param hasShownWarning Whether the warning has already been shown
     */
    public void renderNoTilesWarning(class_332 context, int screenWidth, int ticksSinceInit, 
                                     boolean tilesAvailable, boolean hasShownWarning) {
        // The warning shows only after more than 60 ticks, with nothing cached and the server
        // reporting no tiles. Tiles that arrive just after opening therefore don't flash it.
        if (ticksSinceInit > 60 && tileCache.getTextureCount() == 0 && !tilesAvailable) {
            // Three centred lines spaced 15 pixels apart, starting 40 above mid-screen.
            int messageY = screenHeight / 2 - 40;
            context.method_27534(textRenderer, class_2561.method_43470("No processed tiles available!"), 
                                              screenWidth / 2, messageY, 0xFFFF0000);
            context.method_27534(textRenderer, class_2561.method_43470("Server must run: /ardaregions processtiles"), 
                                              screenWidth / 2, messageY + 15, 0xFFFFFF00);
            context.method_27534(textRenderer, class_2561.method_43470("This pre-processes all tiles for fast loading"), 
                                              screenWidth / 2, messageY + 30, 0xFFAAAAAA);
        }
    }
    
    /**
     * Render the map background with border.
     * 
     * @param context Drawing context
     * @param mapX Map screen X position
     * @param mapY Map screen Y position
     * @param mapWidth Map screen width
     * @param mapHeight Map screen height
     */
    public void renderMapBackground(class_332 context, int mapX, int mapY, int mapWidth, int mapHeight) {
        // Modern dark background
        int mapBgColor = 0xFF1a1a1a;
        context.method_25294(mapX, mapY, mapX + mapWidth, mapY + mapHeight, mapBgColor);
        
        // Draw subtle border
        int borderOuter = 0xFF000000;  // Black
        // Top and bottom strips span the full outer width, so they also fill the corners. With a
        // border size of 3 the top strip runs from mapY-3 to mapY.
        context.method_25294(mapX - MAP_BORDER_SIZE, mapY - MAP_BORDER_SIZE, 
                    mapX + mapWidth + MAP_BORDER_SIZE, mapY, borderOuter);  // Top
        context.method_25294(mapX - MAP_BORDER_SIZE, mapY + mapHeight, 
                    mapX + mapWidth + MAP_BORDER_SIZE, mapY + mapHeight + MAP_BORDER_SIZE, borderOuter);  // Bottom
        context.method_25294(mapX - MAP_BORDER_SIZE, mapY - MAP_BORDER_SIZE, 
                    mapX, mapY + mapHeight + MAP_BORDER_SIZE, borderOuter);  // Left
        context.method_25294(mapX + mapWidth, mapY - MAP_BORDER_SIZE, 
                    mapX + mapWidth + MAP_BORDER_SIZE, mapY + mapHeight + MAP_BORDER_SIZE, borderOuter);  // Right
        
        // Inner border highlight (top-left lighter, bottom-right darker)
        int borderHighlight = 0xFF555555;
        int borderShadow = 0xFF222222;
        // One-pixel lines inset by one from the outer edge are drawn over the black frame. This
        // leaves the outermost pixel black and the innermost frame pixel black.
        context.method_25294(mapX - MAP_BORDER_SIZE + 1, mapY - MAP_BORDER_SIZE + 1, 
                    mapX + mapWidth + MAP_BORDER_SIZE - 1, mapY - MAP_BORDER_SIZE + 2, borderHighlight);  // Top
        context.method_25294(mapX - MAP_BORDER_SIZE + 1, mapY - MAP_BORDER_SIZE + 1, 
                    mapX - MAP_BORDER_SIZE + 2, mapY + mapHeight + MAP_BORDER_SIZE - 1, borderHighlight);  // Left
        context.method_25294(mapX - MAP_BORDER_SIZE + 1, mapY + mapHeight + MAP_BORDER_SIZE - 1, 
                    mapX + mapWidth + MAP_BORDER_SIZE - 1, mapY + mapHeight + MAP_BORDER_SIZE, borderShadow);  // Bottom
        context.method_25294(mapX + mapWidth + MAP_BORDER_SIZE - 1, mapY - MAP_BORDER_SIZE + 1, 
                    mapX + mapWidth + MAP_BORDER_SIZE, mapY + mapHeight + MAP_BORDER_SIZE - 1, borderShadow);  // Right
    }
    
    /**
     * Render the map tiles with proper cropping and offset calculation.
     * 
     * @param context Drawing context
     * @param mapX Map screen X position
     * @param mapY Map screen Y position
     * @param mapWidth Map screen width
     * @param mapHeight Map screen height
     * @param centerX Center X coordinate in world coordinates
     * @param centerZ Center Z coordinate in world coordinates
     * @param zoomLevel Current zoom level
     * @param zoomScale Current zoom scale factor
     */
    public void renderTiles(class_332 context, int mapX, int mapY, int mapWidth, int mapHeight,
                           double centerX, double centerZ, int zoomLevel, double zoomScale) {
        // The scissor takes GUI coordinates (top-left origin), the map's own bounds.
        context.method_44379(mapX, mapY, mapX + mapWidth, mapY + mapHeight);
        try {
            // Calculate pixels per block at current zoom
            double pixelsPerBlock = MapCoordinateUtils.calculatePixelsPerBlock(zoomLevel, zoomScale);
            // Truncated, so a zoomScale of 1.5 gives 384 and 1.3 gives 332.
            int tileSizePixels = (int)(TILE_SIZE_PIXELS * zoomScale);
            
            // Calculate which tiles might be visible
            // Add buffer for partial tiles
            int tilesX = (int)Math.ceil((double)mapWidth / tileSizePixels) + 12;
            // Twelve spare tiles per axis, six on each side after halving. An 800-pixel map with
            // 256-pixel tiles gives ceil(3.125) + 12 = 16. Tiles entirely outside the map are
            // skipped below.
            int tilesZ = (int)Math.ceil((double)mapHeight / tileSizePixels) + 12;
            
            // Get center tile coordinates
            int centerTileX = MapCoordinateUtils.worldToTileX(centerX, zoomLevel);
            int centerTileZ = MapCoordinateUtils.worldToTileZ(centerZ, zoomLevel);
            
            // Start from center and expand
            int startTileX = centerTileX - tilesX / 2;
            // Integer halving: with an odd count, the extra tile falls after the centre.
            int startTileZ = centerTileZ - tilesZ / 2;
            
            // Render tiles
            for (int tx = 0; tx < tilesX; tx++) {
                for (int tz = 0; tz < tilesZ; tz++) {
                    int tileX = startTileX + tx;
                    int tileZ = startTileZ + tz;
                    
                    TileCoord coord = new TileCoord(tileX, tileZ, zoomLevel);
                    // A null texture means nothing is cached for that coordinate. The tile is
                    // skipped and the background shows through.
                    class_2960 texture = tileCache.getTexture(coord);
                    
                    if (texture != null) {
                        // Calculate tile world coordinates
                        double worldX = MapCoordinateUtils.tileXToWorldX(tileX, zoomLevel);
                        double worldZ = MapCoordinateUtils.tileZToWorldZ(tileZ, zoomLevel);
                        
                        // Convert to offset from center
                        double worldOffsetX = worldX - centerX;
                        double worldOffsetZ = worldZ - centerZ;
                        
                        // Convert world coordinates to screen coordinates
                        int screenX = (int)(mapX + mapWidth / 2.0 + worldOffsetX * pixelsPerBlock);
                        int screenZ = (int)(mapY + mapHeight / 2.0 + worldOffsetZ * pixelsPerBlock);
                        
                        // Calculate tile bounds
                        int tileLeft = screenX;
                        int tileRight = tileLeft + tileSizePixels;
                        int tileTop = screenZ;
                        int tileBottom = tileTop + tileSizePixels;
                        
                        // Check if tile is at least partially within map bounds
                        if (tileRight > mapX && tileLeft < mapX + mapWidth && 
                            tileBottom > mapY && tileTop < mapY + mapHeight) {
                            // Calculate cropping if tile is partially outside map bounds
                            int srcU = 0, srcV = 0;
                            // Crop offsets are in screen pixels. Because the texture size passed
                            // to the draw call is also tileSizePixels, they double as UV offsets
                            // into the tile.
                            int srcWidth = tileSizePixels;
                            int srcHeight = tileSizePixels;
                            
                            // Adjust position if tile starts outside map bounds
                            int renderX = screenX;
                            int renderZ = screenZ;
                            
                            // If tileLeft is 90 and mapX is 100, the draw starts 10 pixels into
                            // the tile, 246 wide, at x 100.
                            if (tileLeft < mapX) {
                                int diff = mapX - tileLeft;
                                srcU = diff;
                                srcWidth = tileSizePixels - diff;
                                renderX = mapX;
                            }
                            
                            if (tileTop < mapY) {
                                int diff = mapY - tileTop;
                                srcV = diff;
                                srcHeight = tileSizePixels - diff;
                                renderZ = mapY;
                            }
                            
                            // Adjust width/height if tile extends beyond map bounds
                            if (renderX + srcWidth > mapX + mapWidth) {
                                // Right and bottom trimming run after the left and top trims, so
                                // they use the already shifted render position.
                                srcWidth = (mapX + mapWidth) - renderX;
                            }
                            
                            if (renderZ + srcHeight > mapY + mapHeight) {
                                srcHeight = (mapY + mapHeight) - renderZ;
                            }
                            
                            // Render cropped tile
                            // drawTexture(texture, x, y, u, v, width, height, textureWidth, textureHeight)
                            context.method_25290(texture, 
                                renderX, renderZ,  // screen position
                                srcU, srcV,  // source position in texture
                                srcWidth, srcHeight,  // source size
                                tileSizePixels, tileSizePixels);  // total texture size
                        }
                    }
                }
            }
        } finally {
            context.method_44380();
        }
    }
    
    /**
     * Render the coordinate display showing mouse position in world coordinates.
     * 
     * @param context The draw context
     * @param mapX Map screen X position
     * @param mapY Map screen Y position
     * @param mapWidth Map screen width
     * @param mapHeight Map screen height
     * @param mouseWorldX Mouse X position in world coordinates
     * @param mouseWorldZ Mouse Z position in world coordinates
     */
    public void renderCoordinateDisplay(class_332 context, int mapX, int mapY, int mapWidth, int mapHeight,
                                       double mouseWorldX, double mouseWorldZ) {
        // String.format uses the default locale, so the decimal separator may be a comma.
        String coordText = String.format("X: %.1f, Z: %.1f", mouseWorldX, mouseWorldZ);
        int textX = mapX + 5;
        // The text sits 15 pixels above the map's bottom edge. Its backing box runs from textY-2
        // to textY+10.
        int textY = mapY + mapHeight - 15;
        int textWidth = textRenderer.method_1727(coordText);
        
        // Background
        context.method_25294(textX - 2, textY - 2, 
                    textX + textWidth + 2, textY + 10, 
                    0x80000000);
        
        // Text
        context.method_27535(textRenderer, class_2561.method_43470(coordText), 
                                  textX, textY, 0xFFFFFFFF);
    }
    
    /**
     * Render player position indicator on the map.
     * 
     * @param context The draw context
     * @param mapX Map screen X position
     * @param mapY Map screen Y position
     * @param mapWidth Map screen width
     * @param mapHeight Map screen height
     * @param centerX Center X coordinate in world coordinates
     * @param centerZ Center Z coordinate in world coordinates
     * @param zoomLevel Current zoom level
     * @param zoomScale Current zoom scale factor
     * @param playerX Player X coordinate in world coordinates
     * @param playerZ Player Z coordinate in world coordinates
     * @param mouseX Mouse X position
     * @param mouseY Mouse Y position
     * @return true if mouse is hovering over the position indicator
     */
    public boolean renderPlayerPosition(class_332 context, int mapX, int mapY, int mapWidth, int mapHeight,
                                       double centerX, double centerZ, int zoomLevel, double zoomScale,
                                       double playerX, double playerZ, double mouseX, double mouseY) {
        // Enable scissor for map area
        context.method_44379(mapX, mapY, mapX + mapWidth, mapY + mapHeight);
        // Both returns below pass through the finally that clears the scissor.
        try {
            // Calculate pixels per block at current zoom
            double pixelsPerBlock = MapCoordinateUtils.calculatePixelsPerBlock(zoomLevel, zoomScale);
            
            // Convert player world coordinates to screen coordinates
            double worldOffsetX = playerX - centerX;
            double worldOffsetZ = playerZ - centerZ;
            double mapCenterScreenX = mapX + mapWidth / 2.0;
            double mapCenterScreenZ = mapY + mapHeight / 2.0;
            double screenX = mapCenterScreenX + worldOffsetX * pixelsPerBlock;
            double screenZ = mapCenterScreenZ + worldOffsetZ * pixelsPerBlock;
            
            // Check if player position is on screen
            int pointSize = 4;
            int hitRadius = 8;
            // The on-map test is widened by the hit radius, so a marker just past the edge can
            // still be hovered. The scissor clips its drawing.
            if (screenX < mapX - hitRadius || screenX > mapX + mapWidth + hitRadius || 
                screenZ < mapY - hitRadius || screenZ > mapY + mapHeight + hitRadius) {
                return false;
            }
            
            // Check if mouse is hovering over the indicator
            double dx = mouseX - screenX;
            double dy = mouseY - screenZ;
            double distance = Math.sqrt(dx * dx + dy * dy);
            // Hover uses a circle of radius 8 around the exact position, larger than the drawn
            // square.
            boolean isHovering = distance <= hitRadius;
        
        // Draw a red square marker
        int dotColor = 0xFFFF0000;  // Bright red
        
        // Increase size if hovering
        int currentSize = isHovering ? pointSize + 1 : pointSize;
        // The square is currentSize*2+1 pixels wide, centred on the rounded position: 9 normally
        // and 11 when hovered. For screenX 100.4 that is x 96 to 105 (exclusive), with a one-pixel
        // white border added on each side.
        int currentDotX = (int) Math.round(screenX) - currentSize;
        int currentDotY = (int) Math.round(screenZ) - currentSize;
        
        // Draw white border for contrast
        context.method_25294(currentDotX - 1, currentDotY - 1, 
                    currentDotX + currentSize * 2 + 2, currentDotY + currentSize * 2 + 2, 
                    0xFFFFFFFF);
        
        // Draw square marker
        context.method_25294(currentDotX, currentDotY, 
                    currentDotX + currentSize * 2 + 1, currentDotY + currentSize * 2 + 1, 
                    dotColor);
        
        // Returning inside try still runs the finally, so the scissor is always cleared.
        return isHovering;
        } finally {
            // Always disable scissor
            context.method_44380();
        }
    }
}
