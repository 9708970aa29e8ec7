package mc.ardacraft.ardaregions.client.screen;

import java.util.List;
import java.util.Objects;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.cache.ClientTileCache;
import mc.ardacraft.ardaregions.client.config.MapOverlayConfig;
import mc.ardacraft.ardaregions.client.network.ClientNetworkHandler;
import mc.ardacraft.ardaregions.client.screen.editor.PolygonEditor;
import mc.ardacraft.ardaregions.client.screen.input.MapInputHandler;
import mc.ardacraft.ardaregions.client.screen.renderer.MapOverlayRenderer;
import mc.ardacraft.ardaregions.client.screen.renderer.MapRenderer;
import mc.ardacraft.ardaregions.client.screen.renderer.PolygonRenderer;
import mc.ardacraft.ardaregions.client.screen.tile.TileRequestManager;
import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils;
import mc.ardacraft.ardaregions.client.screen.widget.RegionDetailsPanel;
import mc.ardacraft.ardaregions.client.screen.widget.RegionListWidget;
import mc.ardacraft.ardaregions.client.screen.widget.RegionSnapSelectionWidget;
import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Main screen for the interactive region map.
 */
public class RegionMapScreen extends class_437 {
    
    // UI Constants (base values for size 3)
    private static final int LEFT_MARGIN = 150;
    private static final int RIGHT_MARGIN = 250;
    
    // Scale adjustment: keep element sizes constant relative to 3/3
    private double getScaleAdjustment() {
        // GUI coordinates are in scaled pixels, so multiplying by 3 / scale keeps an element the
        // same physical size it has at GUI scale 3. At scale 2 the factor is 1.5, so LEFT_MARGIN
        // 150 becomes 225. This needs field_22787, so it only works once the screen has been given
        // its client.
        double actualScale = field_22787.method_22683().method_4495();
        return 3.0 / actualScale;
    }
    
    /**
     * The cast truncates toward zero. At scale 4 the factor is 0.75, so 150 becomes 112, not
     * 112.5.
     */
    private int scaleToSize3(int value) {
        return (int) (value * getScaleAdjustment());
    }
    
    public int getLeftMargin() {
        return scaleToSize3(LEFT_MARGIN);
    }
    
    public int getTicksSinceInit() {
        return ticksSinceInit;
    }
    
    // Services
    private final ClientTileCache tileCache;
    
    // UI state
    private double centerX = 0;
    private double centerZ = 0;
    private double continuousZoom = MapCoordinateUtils.ZoomLevel.getMaxZoom();
    private int currentZoomLevel = MapCoordinateUtils.ZoomLevel.MAX_LEVEL;
    private double zoomScale = MapCoordinateUtils.ZoomLevel.MIN_SCALE;
    private String selectedRegionId = null;
    private String lastSelectedRegionId = null;
    private double mouseWorldX = 0;
    private double mouseWorldZ = 0;
    
    // UI components
    private RegionListWidget regionListWidget;
    private RegionDetailsPanel regionDetailsPanel;
    private RegionSnapSelectionWidget regionSnapSelectionWidget;
    private class_4185 mapOverlayToggleButton;
    
    // Renderers
    private MapRenderer mapRenderer;
    private PolygonRenderer polygonRenderer;
    private MapInputHandler inputHandler;
    
    // Controllers
    private PolygonEditor polygonEditor;
    private TileRequestManager tileRequestManager;
    
    // Map overlay support
    private MapOverlayConfig mapOverlayConfig;
    private MapOverlayRenderer mapOverlayRenderer;
    
    // Static tracking for warning system
    private int ticksSinceInit = 0;
    /**
     * This is static, so its value is shared by every instance. The constructor sets it to true
     * and the tick timeout sets it to false.
     */
    private static boolean tilesAvailable = false;
    /**
     * -1 means no request tick is recorded yet, and the tile timeout in the tick is not checked
     * until this is 0 or more.
     */
    private int lastRequestTick = -1;
    private boolean hasShownWarning = false;
    private static final int TILES_TIMEOUT_TICKS = 60;
    /**
     * Only the most recently initialized screen is kept here. refreshCurrentScreen reaches it
     * through this field, and closing clears it.
     */
    private static RegionMapScreen currentInstance = null;
    
    public static void setTilesAvailable(boolean available) {
        tilesAvailable = available;
    }
    
    public static boolean hasTilesAvailable() {
        return tilesAvailable;
    }

    public void toggleMapOverlay() {
        if (mapOverlayConfig == null) {
            return;
        }

        // The old state is read before the flip. The texture is reloaded only when the overlay is
        // being turned on, and every toggle is saved.
        boolean enabled = mapOverlayConfig.isEnabled();
        mapOverlayConfig.setEnabled(!enabled);
        mapOverlayConfig.save();

        if (!enabled && mapOverlayRenderer != null) {
            mapOverlayRenderer.reloadTexture();
        }
    }
    
    public RegionMapScreen() {
        super(class_2561.method_43470("Regions Map"));
        this.tileCache = ArdaRegionsClient.getGlobalTileCache();
        
        // Reset warning state for this new screen instance
        this.hasShownWarning = false;
        this.ticksSinceInit = 0;
        // This resets the shared static flag, so opening a new screen clears an earlier timeout
        // until this screen's own check runs.
        tilesAvailable = true; // Assume tiles available until proven otherwise
    }
    
    public boolean method_25421() {
        return false;
    }
    
    public boolean method_25422() {
        // Allow ESC to close the screen
        return true;
    }
    
    public void method_25420(class_332 context) {
        // Intentionally empty: skips the default background rendering
    }
    
    @Override
    protected void method_25426() {
        try {
            super.method_25426();
        
        // Store current instance
        currentInstance = this;
        
        method_37067();
        
        // Initialize region list widget (left sidebar)
        int widgetWidth = getLeftMargin() - scaleToSize3(16);
        regionListWidget = new RegionListWidget(this, widgetWidth, field_22790, 0, field_22790);
        
        // Initialize region details panel (right sidebar)
        int rightMargin = scaleToSize3(RIGHT_MARGIN);
        regionDetailsPanel = new RegionDetailsPanel(this, field_22789 - rightMargin, 0, 
                                                   rightMargin - scaleToSize3(10), field_22790);
        
        // Initialize region selection widget (shown when multiple regions overlap during polygon drawing)
        regionSnapSelectionWidget = new RegionSnapSelectionWidget(this);
        regionSnapSelectionWidget.setVisible(false);
        
        // Initialize renderers
        mapRenderer = new MapRenderer(tileCache, field_22793, field_22790);
        polygonRenderer = new PolygonRenderer(field_22793, field_22790);
        
        // Initialize controllers
        tileRequestManager = new TileRequestManager(tileCache);
        
        // Initialize map overlay config/renderer early (needed for initial centering)
        mapOverlayConfig = MapOverlayConfig.load();
        mapOverlayConfig.calibrateFromTilesetIfEnabled();
        mapOverlayRenderer = new MapOverlayRenderer(mapOverlayConfig);

        // The editor takes regionDetailsPanel, and the input handler takes the editor, so the
        // panel, editor and handler must be built in this order.
        polygonEditor = new PolygonEditor(
            center -> {
                centerX = center[0];
                centerZ = center[1];
                onViewportChanged();
            },
            regionDetailsPanel
        );
        
        // Initialize input handler with callbacks
        inputHandler = new MapInputHandler(
            polygonEditor,
            polygonRenderer,
            tileRequestManager,
            regionDetailsPanel,
            mapOverlayConfig,
            // viewportChangedCallback: updates centerX, centerZ
            center -> {
                centerX = center[0];
                centerZ = center[1];
                onViewportChanged();
            },
            // zoomChangedCallback: use continuous zoom, sync level/scale for rendering
            (newContinuousZoom, levelAndScale) -> {
                continuousZoom = newContinuousZoom;
                currentZoomLevel = (int) levelAndScale[0];
                zoomScale = levelAndScale[1];
                onViewportChanged();
            },
            // mouseCallback: updates mouseWorldX, mouseWorldZ
            (mouseWorldX, mouseWorldZ) -> {
                this.mouseWorldX = mouseWorldX;
                this.mouseWorldZ = mouseWorldZ;
            },
            // regionSelectedCallback: updates selectedRegionId
            regionId -> setSelectedRegion(regionId),
            // regionSelectionRequiredCallback: show region selection popup
            regions -> {
                if (regionSnapSelectionWidget != null) {
                    // These lambdas read the inputHandler field when the popup fires, not when
                    // they are created, so they see the handler assigned by this statement.
                    regionSnapSelectionWidget.setRegions(regions,
                        selectedRegionId -> inputHandler.handleRegionSelectedFromPopup(selectedRegionId),
                        () -> inputHandler.handleSnapCancelled()
                    );
                    regionSnapSelectionWidget.setVisible(true);
                }
            },
            // hideRegionSelectionCallback
            () -> {
                if (regionSnapSelectionWidget != null) {
                    regionSnapSelectionWidget.setVisible(false);
                }
            }
        );
        
        // Calculate map bounds
        int[] mapBounds = MapCoordinateUtils.calculateMapBounds(field_22789, field_22790, getLeftMargin(), scaleToSize3(RIGHT_MARGIN));
        int mapX = mapBounds[0];
        int mapY = mapBounds[1];
        int mapWidth = mapBounds[2];
        int mapHeight = mapBounds[3];
            
            // If centerX/centerZ not already set externally (e.g., by panToRegion),
            // initialize from overlay center/bounds or player position
            if (centerX == 0 && centerZ == 0) {
                double[] overlayBounds = mapOverlayRenderer.getOverlayBounds();
                if (overlayBounds != null) {
                    double overlayMinX = overlayBounds[0];
                    double overlayMaxX = overlayBounds[1];
                    double overlayMinZ = overlayBounds[2];
                    double overlayMaxZ = overlayBounds[3];

                    double overlayWidth = overlayMaxX - overlayMinX;
                    double overlayHeight = overlayMaxZ - overlayMinZ;

                    // Find the level/scale combination that gives the largest
                    // pixelsPerBlock <= maxAllowed (with 5% margin)
                    double maxPixelsPerBlockX = mapWidth / overlayWidth;
                    double maxPixelsPerBlockZ = mapHeight / overlayHeight;
                    double targetPixelsPerBlock = Math.min(maxPixelsPerBlockX, maxPixelsPerBlockZ);
                    // Apply 5% margin
                    targetPixelsPerBlock *= 0.95;

                    int bestZoomLevel = currentZoomLevel;
                    double bestZoomScale = zoomScale;
                    double bestPixelsPerBlock = 0.0;
                    // Try levels 1 to 3 with scale from 0.2 to 5.0 in 0.05 steps
                    for (int level = 1; level <= MapCoordinateUtils.ZoomLevel.MAX_LEVEL; level++) {
                        // Every level is tried against every scale, and the strict greater-than
                        // keeps the first combination that reaches a given pixelsPerBlock. The
                        // scale is built by repeated addition, so its values are only close to
                        // multiples of 0.05.
                        for (double scale = MapCoordinateUtils.ZoomLevel.MIN_SCALE; scale <= MapCoordinateUtils.ZoomLevel.MAX_SCALE; scale += 0.05) {
                            double ppb = MapCoordinateUtils.calculatePixelsPerBlock(level, scale);
                            if (ppb <= targetPixelsPerBlock && ppb > bestPixelsPerBlock) {
                                bestPixelsPerBlock = ppb;
                                bestZoomLevel = level;
                                bestZoomScale = scale;
                            }
                        }
                    }

                    // If no combination fits under the target, the default level and scale stay as
                    // they are.
                    if (bestPixelsPerBlock > 0) {
                        currentZoomLevel = bestZoomLevel;
                        zoomScale = bestZoomScale;
                        continuousZoom = MapCoordinateUtils.ZoomLevel.levelAndScaleToContinuousZoom(bestZoomLevel, bestZoomScale);
                    }

                    double[] overlayCenter = mapOverlayRenderer.getOverlayCenter();
                    if (overlayCenter != null) {
                        centerX = overlayCenter[0];
                        centerZ = overlayCenter[1];
                    }
                } else if (field_22787 != null && field_22787.field_1724 != null) {
                    centerX = field_22787.field_1724.method_23317();
                    centerZ = field_22787.field_1724.method_23321();
                }
            }

        // If zoom is still at its defaults, derive level/scale from continuousZoom
        if (currentZoomLevel == MapCoordinateUtils.ZoomLevel.MAX_LEVEL && zoomScale == MapCoordinateUtils.ZoomLevel.MIN_SCALE && continuousZoom == MapCoordinateUtils.ZoomLevel.getMaxZoom()) {
            double[] levelAndScale = MapCoordinateUtils.ZoomLevel.continuousZoomToLevelAndScale(continuousZoom);
            currentZoomLevel = (int) levelAndScale[0];
            zoomScale = levelAndScale[1];
        }
        
        // Create the "Map Overlay" toggle button (positioned inside map, top-center)
        int buttonWidth = scaleToSize3(100);
        int buttonHeight = scaleToSize3(20);
        // The button is placed at (0, 0) here and moved every frame in render so that it stays
        // centered over the current map area.
        mapOverlayToggleButton = class_4185.method_46430(
                class_2561.method_43470("Map Overlay"),
                button -> toggleMapOverlay()
        ).method_46434(0, 0, buttonWidth, buttonHeight).method_46431();
        
        // Request tiles with the corrected viewport
        tileRequestManager.requestVisibleTiles(
            centerX, centerZ, mapX, mapY, mapWidth, mapHeight, 
            currentZoomLevel, zoomScale, ticksSinceInit
        );
        lastRequestTick = ticksSinceInit;
        } catch (Exception e) {
            // The error is logged and then rethrown, so init still fails for the caller.
            System.err.println("[ArdaRegions Client] Error in RegionMapScreen.init(): " + e.getMessage());
            throw e;
        }
    }
    
    @Override
    public void method_25393() {
        super.method_25393();
        ticksSinceInit++;
        
        // Update region list widget periodically (every 2 seconds)
        if (regionListWidget != null && ticksSinceInit % 40 == 0) {
            regionListWidget.refreshRegions();
        }
        
        // Update region details panel when selection changes
        if (regionDetailsPanel != null && !Objects.equals(selectedRegionId, lastSelectedRegionId)) {
            Region selectedRegion = selectedRegionId != null ? 
                ArdaRegionsClient.getRegionManager().getRegionsMap().get(selectedRegionId) : null;
            regionDetailsPanel.setRegion(selectedRegion);
            lastSelectedRegionId = selectedRegionId;
        }
        
        // Update region details panel ticker
        if (regionDetailsPanel != null) {
            regionDetailsPanel.tick();
        }
        
        // Periodically clean up timed out tiles
        if (ticksSinceInit % 20 == 0) {
            tileCache.clearTimedOutTiles();
        }
        
        // Check if we have no tiles and the server reported it has none
        if (lastRequestTick >= 0 && tileCache.getTextureCount() == 0 && !tilesAvailable) {
            int ticksSinceRequest = ticksSinceInit - lastRequestTick;
            // At 20 ticks per second, 60 ticks is about three seconds after the recorded request.
            if (ticksSinceRequest > TILES_TIMEOUT_TICKS) {
                tilesAvailable = false;
                ClientNetworkHandler.setTilesUnavailable();
                
                // Close the map screen and notify the player
                if (field_22787 != null && field_22787.field_1755 == this) {
                    field_22787.method_1507(null);
                    if (field_22787.field_1724 != null) {
                        field_22787.field_1724.method_7353(class_2561.method_43470("§c[ArdaRegions] No processed tiles available! Please run: /ardaregions processtiles§r"), false);
                    }
                }
            }
        }
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Process a limited batch of queued textures each frame
        ClientNetworkHandler.processTextureQueueLimited(10);
        
        // Dynamically calculate map bounds based on current screen size
        int[] mapBounds = MapCoordinateUtils.calculateMapBounds(field_22789, field_22790, getLeftMargin(), scaleToSize3(RIGHT_MARGIN));
        int mapX = mapBounds[0];
        int mapY = mapBounds[1];
        int mapWidth = mapBounds[2];
        int mapHeight = mapBounds[3];
        
        // Opaque background to cover all areas including margins
        int SCREEN_BACKGROUND = 0xFF1A1A1A;
        context.method_25294(0, 0, field_22789, field_22790, SCREEN_BACKGROUND);
        
        // Render panel backgrounds
        if (regionListWidget != null) {
            regionListWidget.renderPanelBackground(context);
        }
        
        // Render side bars
        mapRenderer.renderSidebars(context, field_22789, getLeftMargin(), scaleToSize3(RIGHT_MARGIN));
        
        // Render no-tiles warning if needed
        mapRenderer.renderNoTilesWarning(context, field_22789, ticksSinceInit, tilesAvailable, hasShownWarning);
        
        // Render map background and tiles
        mapRenderer.renderMapBackground(context, mapX, mapY, mapWidth, mapHeight);
        boolean overlayOnlyMode = mapOverlayConfig != null && mapOverlayConfig.isEnabled();
        // In overlay-only mode the tiles are skipped and only the overlay is drawn over the map
        // background.
        if (!overlayOnlyMode) {
            mapRenderer.renderTiles(context, mapX, mapY, mapWidth, mapHeight, 
                                   centerX, centerZ, currentZoomLevel, zoomScale);
        }
        if (mapOverlayRenderer != null) {
            mapOverlayRenderer.render(context, mapX, mapY, mapWidth, mapHeight,
                                      centerX, centerZ, currentZoomLevel, zoomScale, field_22790, overlayOnlyMode);
        }

        // Render regions and polygon editing
        // Get temporary polygons from the details panel if it exists
        List<Polygon> temporaryPolygons = null;
        if (regionDetailsPanel != null && regionDetailsPanel.isCreatingNew()) {
            temporaryPolygons = regionDetailsPanel.getTemporaryPolygons();
        }
        
        // Get current snapped region ID for visual feedback (highlighting)
        String snappedRegionId = polygonEditor.getSnappedRegionId();
        
        // First render region polygons
        polygonRenderer.renderRegionPolygons(context, mapX, mapY, mapWidth, mapHeight,
                                          centerX, centerZ, currentZoomLevel, zoomScale,
                                          selectedRegionId, temporaryPolygons, snappedRegionId);
        
        // If drawing a polygon, render the in-progress polygon on top of region polygons
        if (polygonEditor.isDrawingPolygon() && !polygonEditor.getDrawingPolygonPoints().isEmpty()) {
            polygonRenderer.renderPolygonDrawing(context, mapX, mapY, mapWidth, mapHeight,
                                              centerX, centerZ, currentZoomLevel, zoomScale,
                                              polygonEditor.getDrawingPolygonPoints(),
                                              polygonEditor.getDraggedVertexIndex(),
                                              polygonEditor.getLastClickedVertexIndex());
        }
        
        // Render coordinate and zoom info
        mapRenderer.renderCoordinateDisplay(context, mapX, mapY, mapWidth, mapHeight,
                                           mouseWorldX, mouseWorldZ);
        
        // Render player position marker on top of map/polygon elements
        // Check hover state to show a tooltip
        boolean playerHovered = false;
        if (field_22787 != null && field_22787.field_1724 != null) {
            double playerX = field_22787.field_1724.method_23317();
            double playerZ = field_22787.field_1724.method_23321();
            playerHovered = mapRenderer.renderPlayerPosition(context, mapX, mapY, mapWidth, mapHeight,
                                               centerX, centerZ, currentZoomLevel, zoomScale,
                                               playerX, playerZ, mouseX, mouseY);
            
            if (playerHovered) {
                String tooltip = "Player";
                int tooltipX = mouseX + 10;
                int tooltipY = mouseY - 20;
                int tooltipWidth = field_22793.method_1727(tooltip);
                // The box has 2 pixels of padding around the text and a 0xE0 alpha, which is about
                // 88% opacity.
                context.method_25294(tooltipX - 2, tooltipY - 2, tooltipX + tooltipWidth + 2, tooltipY + 10, 0xE0000000);
                context.method_27535(field_22793, class_2561.method_43470(tooltip), tooltipX, tooltipY, 0xFFFFFFFF);
            }
        }
        
        // Render panels on top of map (widgets render as overlays)
        // Region list widget sits in the left margin and handles its own rendering
        if (regionListWidget != null) {
            regionListWidget.renderContent(context, mouseX, mouseY, delta);
        }
        
        // Region details panel sits in the right margin and handles its own rendering
        if (regionDetailsPanel != null) {
            regionDetailsPanel.renderContent(context, mouseX, mouseY, delta);
        }
        
        // Re-render region polygons on top of panels so they're visible
        polygonRenderer.renderRegionPolygons(context, mapX, mapY, mapWidth, mapHeight,
                                              centerX, centerZ, currentZoomLevel, zoomScale,
                                              selectedRegionId, temporaryPolygons, snappedRegionId);
        
        // Render the map overlay toggle button
        if (mapOverlayToggleButton != null) {
            int buttonWidth = mapOverlayToggleButton.method_25368();
            int buttonHeight = mapOverlayToggleButton.method_25364();
            int buttonMargin = scaleToSize3(4);
            int overlayButtonX = mapX + (mapWidth - buttonWidth) / 2;
            int overlayButtonY = mapY + buttonMargin;
            mapOverlayToggleButton.method_46421(overlayButtonX);
            mapOverlayToggleButton.method_46419(overlayButtonY);
            mapOverlayToggleButton.method_25394(context, mouseX, mouseY, delta);
        }
        
        // Render region selection widget on top of everything (high priority overlay)
        // Popup should be visible above all other UI elements
        if (regionSnapSelectionWidget != null && regionSnapSelectionWidget.isVisible()) {
            regionSnapSelectionWidget.render(context, mouseX, mouseY, delta);
        }
        
        // If drawing a polygon, render the in-progress polygon on top of everything
        // (Drawing elements must always be visible even over panels)
        if (polygonEditor.isDrawingPolygon() && !polygonEditor.getDrawingPolygonPoints().isEmpty()) {
            polygonRenderer.renderPolygonDrawing(context, mapX, mapY, mapWidth, mapHeight,
                                              centerX, centerZ, currentZoomLevel, zoomScale,
                                              polygonEditor.getDrawingPolygonPoints(),
                                              polygonEditor.getDraggedVertexIndex(),
                                              polygonEditor.getLastClickedVertexIndex());
        }
        
        // Render coordinate and zoom info again (on top of drawing)
        mapRenderer.renderCoordinateDisplay(context, mapX, mapY, mapWidth, mapHeight,
                                           mouseWorldX, mouseWorldZ);
        
        // Render player position marker again (on top of all other UI so it's always visible)
        if (field_22787 != null && field_22787.field_1724 != null) {
            double playerX = field_22787.field_1724.method_23317();
            double playerZ = field_22787.field_1724.method_23321();
            boolean playerHoveredRe = mapRenderer.renderPlayerPosition(context, mapX, mapY, mapWidth, mapHeight,
                                               centerX, centerZ, currentZoomLevel, zoomScale,
                                               playerX, playerZ, mouseX, mouseY);
            
            if (playerHoveredRe) {
                // Render tooltip at top level
                String tooltip = "Player";
                int tooltipX = mouseX + 10;
                int tooltipY = mouseY - 20;
                int tooltipWidth = field_22793.method_1727(tooltip);
                context.method_25294(tooltipX - 2, tooltipY - 2, tooltipX + tooltipWidth + 2, tooltipY + 10, 0xE0000000);
                context.method_27535(field_22793, class_2561.method_43470(tooltip), tooltipX, tooltipY, 0xFFFFFFFF);
            }
        }
        
        // Request any missing tiles
        tileRequestManager.requestVisibleTiles(centerX, centerZ, mapX, mapY, mapWidth, mapHeight,
                                              currentZoomLevel, zoomScale, ticksSinceInit);
    }
    
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Check if region snap selection widget should handle the click first (highest priority)
        if (regionSnapSelectionWidget != null && regionSnapSelectionWidget.isVisible()) {
            if (regionSnapSelectionWidget.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        
        // Calculate map bounds
        int[] mapBounds = MapCoordinateUtils.calculateMapBounds(field_22789, field_22790, getLeftMargin(), scaleToSize3(RIGHT_MARGIN));
        int mapX = mapBounds[0];
        int mapY = mapBounds[1];
        int mapWidth = mapBounds[2];
        int mapHeight = mapBounds[3];
        
        // Let input handler try first for drawing polygon operations
        if (inputHandler.mouseClicked(mouseX, mouseY, button, 
                              mapX, mapY, mapWidth, mapHeight, 
                              centerX, centerZ, currentZoomLevel, zoomScale, ticksSinceInit)) {
            return true;
        }
        
        // Check if map overlay toggle button was clicked
        if (mapOverlayToggleButton != null && mapOverlayToggleButton.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        
        // Then check if region list widget wants to handle the click
        if (regionListWidget != null && regionListWidget.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        
        // Then check if region details panel wants to handle the click (even if selectedRegion is null,
        // the panel might be showing a tab selector)
        if (regionDetailsPanel != null && regionDetailsPanel.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        
        // Not handled
        return false;
    }
    
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (inputHandler.mouseReleased(mouseX, mouseY, button)) {
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }
    
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        int[] mapBounds = MapCoordinateUtils.calculateMapBounds(field_22789, field_22790, getLeftMargin(), scaleToSize3(RIGHT_MARGIN));
        int mapX = mapBounds[0];
        int mapY = mapBounds[1];
        int mapWidth = mapBounds[2];
        int mapHeight = mapBounds[3];
        
        if (inputHandler.mouseDragged(mouseX, mouseY, button, deltaX, deltaY,
                                 mapX, mapY, mapWidth, mapHeight,
                                 centerX, centerZ, currentZoomLevel, zoomScale)) {
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }
    
    @Override
    public void method_16014(double mouseX, double mouseY) {
        super.method_16014(mouseX, mouseY);
        
        int[] mapBounds = MapCoordinateUtils.calculateMapBounds(field_22789, field_22790, getLeftMargin(), scaleToSize3(RIGHT_MARGIN));
        int mapX = mapBounds[0];
        int mapY = mapBounds[1];
        int mapWidth = mapBounds[2];
        int mapHeight = mapBounds[3];
        
        inputHandler.mouseMoved(mouseX, mouseY, ticksSinceInit,
                           mapX, mapY, mapWidth, mapHeight,
                           centerX, centerZ, currentZoomLevel, zoomScale);
    }
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        // If region snap selection widget is visible, try to handle scroll
        if (regionSnapSelectionWidget != null && regionSnapSelectionWidget.isVisible()) {
            if (regionSnapSelectionWidget.mouseScrolled(mouseX, mouseY, amount)) {
                return true;
            }
        }
        
        // If region list widget is handling this scroll, don't zoom the map
        if (regionListWidget != null) {
            int panelX = 0; // Left edge of screen
            int panelY = 0; // Top edge of screen
            int panelWidth = getLeftMargin();
            int panelHeight = field_22790;
            
            // The list only gets the scroll while the cursor is inside the left margin. Anywhere
            // else, the scroll goes to the details panel and then to zoom.
            if (mouseX >= panelX && mouseX <= panelX + panelWidth &&
                mouseY >= panelY && mouseY <= panelY + panelHeight) {
                // Mouse is over the region list widget, let it handle the scroll
                if (regionListWidget.method_25401(mouseX, mouseY, amount)) {
                    return true;
                }
            }
        }
        
        // If region details panel is handling this scroll, don't zoom the map
        if (regionDetailsPanel != null) {
            // The details panel is passed 0 as the first scroll amount and the wheel amount as the
            // second.
            if (regionDetailsPanel.mouseScrolled(mouseX, mouseY, 0, amount)) {
                return true;
            }
        }
        
        int[] mapBounds = MapCoordinateUtils.calculateMapBounds(field_22789, field_22790, getLeftMargin(), scaleToSize3(RIGHT_MARGIN));
        int mapX = mapBounds[0];
        int mapY = mapBounds[1];
        int mapWidth = mapBounds[2];
        int mapHeight = mapBounds[3];
        
        // Let input handler handle zoom (will return true if handled)
        if (inputHandler.mouseScrolled(mouseX, mouseY, amount,
                                  mapX, mapY, mapWidth, mapHeight,
                                  centerX, centerZ, continuousZoom)) {
            return true;
        }
        
        // If not handled by input handler, fall back to the default behavior
        return super.method_25401(mouseX, mouseY, amount);
    }
    
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (inputHandler.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (inputHandler.charTyped(chr, modifiers)) {
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    
    /**
     * Sets the selected region and updates UI components.
     */
    public void setSelectedRegion(String regionId) {
        this.selectedRegionId = regionId;
        // lastSelectedRegionId is updated here only when the details panel exists, and that is the
        // only case where setRegion has already run. Otherwise the tick compares the new ID to the
        // old one.
        if (regionListWidget != null) {
            regionListWidget.setSelectedRegion(regionId);
        }
        // Update region details panel
        if (regionDetailsPanel != null) {
            // A null ID, or an ID missing from the region map, clears the panel.
            Region selectedRegion = regionId != null ? 
                ArdaRegionsClient.getRegionManager().getRegionsMap().get(regionId) : null;
            regionDetailsPanel.setRegion(selectedRegion);
            lastSelectedRegionId = regionId;
        }
    }
    
    /**
     * Gets the currently selected region ID.
     */
    public String getSelectedRegionId() {
        return selectedRegionId;
    }
    
    /**
     * Pan the map to center on a specific region (calculate center from all polygons).
     */
    public void panToRegion(Region region) {
        // A null region or a region with no polygons leaves the view unchanged.
        if (region == null || region.getPolygons().isEmpty()) {
            return;
        }
        
        // Calculate the center point from all vertices across all polygons
        double totalX = 0;
        double totalZ = 0;
        int pointCount = 0;
        
        for (Polygon polygon : region.getPolygons()) {
            for (Point2D vertex : polygon.getVertices()) {
                totalX += vertex.x;
                totalZ += vertex.z;
                pointCount++;
            }
        }
        
        // If every polygon has no vertices, pointCount stays 0 and the view is not moved.
        if (pointCount > 0) {
            // Set the center to the average position of all vertices
            this.centerX = totalX / pointCount;
            this.centerZ = totalZ / pointCount;
            onViewportChanged();
        }
    }
    
    /**
     * Starts polygon drawing mode for a region.
     */
    public void startPolygonDrawing(String regionId, int polygonIndex) {
        polygonEditor.startPolygonDrawing(regionId, polygonIndex);
    }
    
    /**
     * Gets the tile cache.
     */
    public ClientTileCache getTileCache() {
        return tileCache;
    }
    
    /**
     * Gets the Minecraft client.
     */
    public class_310 getClient() {
        return field_22787;
    }
    
    /**
     * Gets the text renderer.
     */
    public class_327 getTextRenderer() {
        return field_22793;
    }
    
    /**
     * Called when center or zoom changes, to trigger referential re-validation.
     */
    private void onViewportChanged() {
        if (regionDetailsPanel != null) {
            regionDetailsPanel.refreshAvailableParents();
        }
    }
    
    /**
     * Gets the current viewport bounds in world coordinates.
     */
    public double[] getViewportBounds() {
        // Returns null when the screen has no client yet, because the margins are scaled from the
        // client's window.
        if (field_22787 == null) {
            return null;
        }
        
        int[] mapBounds = MapCoordinateUtils.calculateMapBounds(field_22789, field_22790, getLeftMargin(), scaleToSize3(RIGHT_MARGIN));
        int mapX = mapBounds[0];
        int mapY = mapBounds[1];
        int mapWidth = mapBounds[2];
        int mapHeight = mapBounds[3];
        
        return MapCoordinateUtils.calculateViewportBounds(
            centerX, centerZ,
            mapX, mapY, mapWidth, mapHeight,
            currentZoomLevel, zoomScale
        );
    }
    
    /**
     * Force a full UI refresh - useful after data changes from server.
     * This explicitly updates all UI components.
     */
    public void refreshUI() {
        
        // Update region list widget if it exists
        if (regionListWidget != null) {
            regionListWidget.refreshRegions();
        }
        
        // If we just created a region, auto-select it and clear pending ID
        if (regionDetailsPanel != null && regionDetailsPanel.getPendingCreatedRegionId() != null) {
            String pendingId = regionDetailsPanel.getPendingCreatedRegionId();
            Region pendingRegion = ArdaRegionsClient.getRegionManager().getRegionsMap().get(pendingId);
            if (pendingRegion != null) {
                setSelectedRegion(pendingId);
                regionDetailsPanel.clearPendingCreatedRegionId();
            }
        }
        
        // Update region details panel if a region is selected
        if (regionDetailsPanel != null && selectedRegionId != null) {
            Region selectedRegion = ArdaRegionsClient.getRegionManager().getRegionsMap().get(selectedRegionId);
            // A selected region that is missing from the map counts as deleted.
            // lastSelectedRegionId is left unchanged here, so the next tick sees the difference
            // and clears the panel again.
            if (selectedRegion == null) {
                // Region was deleted, clear selection
                selectedRegionId = null;
                regionDetailsPanel.setRegion(null);
            } else {
                // Update the panel with latest data
                regionDetailsPanel.setRegion(selectedRegion);
            }
        }
    }

    private static int updateZoomCallCount = 0;
    private static long lastUpdateZoomLogTime = 0;
    
    private void updateZoomFromContinuous() {
        updateZoomCallCount++;
        long currentTime = System.currentTimeMillis();
        
        // Sync currentZoomLevel and zoomScale from continuousZoom
        double[] levelAndScale = MapCoordinateUtils.ZoomLevel.continuousZoomToLevelAndScale(continuousZoom);
        currentZoomLevel = (int) levelAndScale[0];
        zoomScale = levelAndScale[1];
        
        // Reset the call counter once per second
        if (currentTime - lastUpdateZoomLogTime > 1000) {
            updateZoomCallCount = 0;
            lastUpdateZoomLogTime = currentTime;
        }
    }
    
    /**
     * Static method to refresh the UI of the currently open map screen.
     * Call this after server updates to ensure UI is current.
     */
    public static void refreshCurrentScreen() {
        if (currentInstance != null) {
            currentInstance.refreshUI();
        }
    }
    
    /**
     * Get the map overlay configuration for current tileset/dimension.
     */
    public MapOverlayConfig getMapOverlayConfig() {
        return mapOverlayConfig;
    }
    
    /**
     * Get the map overlay renderer.
     */
    public MapOverlayRenderer getMapOverlayRenderer() {
        return mapOverlayRenderer;
    }
    
    @Override
    public void method_25419() {
        // Clear current instance when screen closes
        if (currentInstance == this) {
            currentInstance = null;
        }
        super.method_25419();
    }
}
