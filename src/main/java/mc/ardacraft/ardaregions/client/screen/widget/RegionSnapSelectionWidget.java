package mc.ardacraft.ardaregions.client.screen.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;
import mc.ardacraft.ardaregions.client.screen.util.MapCoordinateUtils;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * Modal popup that lists regions as a two-column grid of buttons. setRegions does not change
 * visibility, so the caller shows and hides it with setVisible.
 */
public class RegionSnapSelectionWidget {
    // Base sizes at GUI scale 3 (scaled at runtime with scaleToSize3)
    private static final int PADDING = 16;
    private static final int TITLE_HEIGHT = 20;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_SPACING = 4;
    private static final int COLUMNS = 2; // Number of button columns
    private static final int MAX_VISIBLE_ROWS = 4; // Maximum rows to show before scrolling
    
    // Colors
    private static final int BACKGROUND_COLOR = 0xF0101010;
    private static final int BACKGROUND_COLOR_OPAQUE = 0xFF1A1A1A;
    private static final int BORDER_COLOR = 0xFF555555;
    private static final int TITLE_COLOR = 0xFFAAAAAA;
    private static final int OVERLAY_COLOR = 0xFF000000;
    
    private final RegionMapScreen parent;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    
    private boolean visible = false;
    private List<Region> regions = new ArrayList<>();
    private List<class_4185> regionButtons = new ArrayList<>();
    
    private Consumer<String> onRegionSelected;
    private Runnable onCancel;
    
    private int scrollOffset = 0; // Current scroll position in pixels
    private int totalContentHeight = 0; // Total height of all buttons
    
    public RegionSnapSelectionWidget(RegionMapScreen parent) {
        this.parent = parent;
    }
    
    /**
     * Gets the factor that converts sizes designed for GUI scale 3 to the current GUI scale.
     * @return 3.0 divided by the current window scale factor
     */
    private double getScaleAdjustment() {
        double actualScale = parent.getClient().method_22683().method_4495();
        
        // At GUI scale 2 this gives 1.5 and at scale 4 it gives 0.75, so a size-3 width of 150
        // becomes 225 or 112.
        return 3.0 / actualScale;
    }
    
    /**
     * Converts a size designed for GUI scale 3 so it keeps the same appearance at the current scale.
     * This multiplies the value by the scale adjustment.
     */
    private int scaleToSize3(int size3Value) {
        double adjustment = getScaleAdjustment();
        // The cast truncates toward zero: at scale 4, BUTTON_SPACING 4 gives 3 and PADDING 16
        // gives 12.
        return (int) (size3Value * adjustment);
    }
    
    /**
     * Sets the region list and lays out the popup.
     * The list should already be filtered and sorted by the caller.
     */
    public void setRegions(List<Region> regions, 
                           Consumer<String> onRegionSelected,
                           Runnable onCancel) {
        // The list is copied, so later changes to the caller's list do not alter the buttons.
        this.regions = new ArrayList<>(regions);
        this.onRegionSelected = onRegionSelected;
        this.onCancel = onCancel;
        
        // Compute sizes dynamically to match size-3 appearance
        int paddingScaled = scaleToSize3(PADDING);
        int buttonHeightScaled = scaleToSize3(BUTTON_HEIGHT);
        int buttonSpacingScaled = scaleToSize3(BUTTON_SPACING);
        int titleHeightScaled = scaleToSize3(TITLE_HEIGHT);
        
        // Rows round up, so an odd count leaves a half-filled last row: 5 regions give 3 rows.
        int rows = (int) Math.ceil(regions.size() / (double) COLUMNS);
        int visibleRows = Math.min(rows, MAX_VISIBLE_ROWS);
        
        // Calculate width: need space for 2 buttons side by side
        // Button width is 150px at size 3, scaled to the current scale
        int buttonWidthScaled = scaleToSize3(150);
        int buttonSpacingHorizontalScaled = scaleToSize3(8);
        int totalButtonWidth = (buttonWidthScaled * COLUMNS) + (buttonSpacingHorizontalScaled * (COLUMNS - 1));
        // At scale 3 the width is 150 * 2 + 8 + 16 * 2 = 340. In both heights below, one spacing
        // is subtracted because no gap follows the last row. With 10 regions at scale 3,
        // popupHeight is 20 + 16 + 4 * 24 - 4 + 16 = 144 and totalContentHeight is 20 + 16 + 5 *
        // 24 - 4 + 16 = 168, which leaves 24 pixels to scroll. An empty list still gives a height
        // of 48.
        popupWidth = totalButtonWidth + (paddingScaled * 2);
        
        // Calculate height: fixed at visible rows
        popupHeight = titleHeightScaled + paddingScaled + (visibleRows * (buttonHeightScaled + buttonSpacingScaled)) - buttonSpacingScaled + paddingScaled;
        
        // Calculate total content height (may exceed popup height, requiring scroll)
        totalContentHeight = titleHeightScaled + paddingScaled + (rows * (buttonHeightScaled + buttonSpacingScaled)) - buttonSpacingScaled + paddingScaled;
        
        // Position at middle of map area (to the right of detail panel)
        int screenWidth = parent.getClient().method_22683().method_4486();
        int screenHeight = parent.getClient().method_22683().method_4502();
        int leftMargin = parent.getLeftMargin();
        int rightMargin = scaleToSize3(250);
        
        int[] mapBounds = MapCoordinateUtils.calculateMapBounds(screenWidth, screenHeight, leftMargin, rightMargin);
        int mapLeft = mapBounds[0];
        int mapTop = mapBounds[1];
        int mapWidth = mapBounds[2];
        int mapHeight = mapBounds[3];
        
        // Center in map area, not entire screen
        this.popupX = mapLeft + (mapWidth - popupWidth) / 2;
        this.popupY = mapTop + (mapHeight - popupHeight) / 2;
        
        // Buttons take their positions from popupX and popupY, so those must be set before this
        // call.
        createButtons();
        this.scrollOffset = 0; // Reset scroll when setting new regions
    }
    
    private void createButtons() {
        regionButtons.clear();
        
        // Compute sizes dynamically to match size-3 appearance
        int paddingScaled = scaleToSize3(PADDING);
        int buttonHeightScaled = scaleToSize3(BUTTON_HEIGHT);
        int buttonSpacingScaled = scaleToSize3(BUTTON_SPACING);
        int titleHeightScaled = scaleToSize3(TITLE_HEIGHT);
        int buttonWidthScaled = scaleToSize3(150);
        int buttonSpacingHorizontalScaled = scaleToSize3(8);
        
        int startX = popupX + paddingScaled;
        int startY = popupY + titleHeightScaled + paddingScaled;
        
        // Create buttons in 2 columns
        for (int i = 0; i < regions.size(); i++) {
            Region region = regions.get(i);
            // Indices fill rows left to right: index 3 goes to row 1, column 1.
            int row = i / COLUMNS;
            int col = i % COLUMNS;
            
            int buttonX = startX + col * (buttonWidthScaled + buttonSpacingHorizontalScaled);
            int buttonY = startY + row * (buttonHeightScaled + buttonSpacingScaled);
            
            class_4185 button = class_4185.method_46430(
                class_2561.method_43470(region.getName()),
                btn -> {
                    if (onRegionSelected != null) {
                        // The callback receives the region id, not the displayed name.
                        onRegionSelected.accept(region.getId());
                    }
                }
            )
            .method_46434(buttonX, buttonY, buttonWidthScaled, buttonHeightScaled)
            .method_46431();
            
            regionButtons.add(button);
        }
    }
    
    public boolean isVisible() {
        return visible;
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            // Hiding drops the list and the buttons. Showing again without a new setRegions call
            // draws an empty popup at the previous size.
            regionButtons.clear();
            regions.clear();
            scrollOffset = 0;
        }
    }
    
    public void render(class_332 context, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        
        // Background (opaque)
        context.method_25294(popupX, popupY, popupX + popupWidth, popupY + popupHeight, BACKGROUND_COLOR_OPAQUE);
        
        // Border
        int borderWidth = 1;
        context.method_25294(popupX, popupY, popupX + popupWidth, popupY + borderWidth, BORDER_COLOR); // Top
        context.method_25294(popupX, popupY + popupHeight - borderWidth, popupX + popupWidth, popupY + popupHeight, BORDER_COLOR); // Bottom
        context.method_25294(popupX, popupY, popupX + borderWidth, popupY + popupHeight, BORDER_COLOR); // Left
        context.method_25294(popupX + popupWidth - borderWidth, popupY, popupX + popupWidth, popupY + popupHeight, BORDER_COLOR); // Right
        
        // Title (compute scaled dimensions for rendering)
        int titleHeightScaled = scaleToSize3(TITLE_HEIGHT);
        
        String title = "Select Region to Snap To";
        int titleWidth = parent.getTextRenderer().method_1727(title);
        int titleX = popupX + (popupWidth - titleWidth) / 2;
        int titleY = popupY + (titleHeightScaled - 9) / 2;
        context.method_27535(parent.getTextRenderer(), class_2561.method_43470(title), titleX, titleY, TITLE_COLOR);

        // Calculate scroll limits (using scaled dimensions for rendering)
        int maxScroll = Math.max(0, totalContentHeight - popupHeight);
        // The offset is clamped again here so that it never moves buttons beyond the content.
        int adjustedScrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
        
        // Render buttons with scroll offset
        // Create a scissor region to clip buttons to the content area
        int contentAreaTop = popupY + titleHeightScaled;
        int contentAreaHeight = popupHeight - titleHeightScaled;
        
        // Use scissor to clip rendering, in GUI coordinates (top-left origin)
        context.method_44379(popupX, contentAreaTop, popupX + popupWidth, contentAreaTop + contentAreaHeight);
        
        try {
            for (class_4185 button : regionButtons) {
                // Store original Y position
                int originalY = button.method_46427();
                // Temporarily adjust Y for rendering with scroll offset
                int scrolledY = originalY - adjustedScrollOffset;
                
                // Temporarily set button Y for rendering
                button.method_46419(scrolledY);
                
                // Only render buttons that lie fully inside the content area (below title)
                if (scrolledY >= contentAreaTop && scrolledY + button.method_25364() <= contentAreaTop + contentAreaHeight) {
                    // Rows that are only partly in view are skipped rather than clipped. At scale
                    // 3, a single 20-pixel scroll lifts the first row 4 pixels above the content
                    // top, so that row disappears entirely.
                    button.method_25394(context, mouseX, mouseY, delta);
                }
            }
        } finally {
            // Always disable scissor, even if exception occurs
            context.method_44380();
        }
        
        // Restore button Y positions by rebuilding the buttons
        createButtons();
        
        // Draw scrollbar if content exceeds visible area (using scaled dimensions)
        if (totalContentHeight > popupHeight) {
            renderScrollbar(context, contentAreaTop, contentAreaHeight, maxScroll, adjustedScrollOffset);
        }
    }
    
    private void renderScrollbar(class_332 context, int contentAreaTop, int contentAreaHeight, int maxScroll, int currentScroll) {
        int scrollbarWidth = scaleToSize3(6);
        int scrollbarX = popupX + popupWidth - scrollbarWidth - scaleToSize3(2);
        int scrollbarY = contentAreaTop;
        
        // Draw scrollbar background
        context.method_25294(scrollbarX, scrollbarY, scrollbarX + scrollbarWidth, scrollbarY + contentAreaHeight, 0xFF666666);
        
        // Draw scrollbar handle
        if (maxScroll > 0) {
            // currentScroll is already clamped, so progress stays between 0 and 1.
            double scrollProgress = (double) currentScroll / maxScroll;
            int minHandleHeight = scaleToSize3(20);
            // The handle shows the visible share of the content. At scale 3 with 10 regions it is
            // 124 * 144 / 168 = 106 pixels, and it is never shorter than the scaled 20.
            int handleHeight = Math.max(minHandleHeight, (int)(contentAreaHeight * ((double) popupHeight / totalContentHeight)));
            // With those numbers the handle travels 124 - 106 = 18 pixels over 24 pixels of
            // scroll.
            int handleY = scrollbarY + (int)(scrollProgress * (contentAreaHeight - handleHeight));
            context.method_25294(scrollbarX, handleY, scrollbarX + scrollbarWidth, handleY + handleHeight, 0xFF888888);
        }
    }
    
    /**
     * Returns true for every click while the popup is visible, so the map never receives one. The
     * bounds are inclusive on all four sides, the same test isPointInside uses.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) return false;
        
        // Check if click is within popup bounds
        if (mouseX < popupX || mouseX > popupX + popupWidth ||
            mouseY < popupY || mouseY > popupY + popupHeight) {
            // Click outside popup - close it
            if (onCancel != null) {
                onCancel.run();
            }
            // Outside clicks are consumed even when onCancel is null.
            return true; // Consume the event to prevent map interaction
        }
        
        // Check button clicks with scroll offset applied
        // We need to temporarily adjust button positions for click detection
        int maxScroll = Math.max(0, totalContentHeight - popupHeight);
        // This uses the same clamp as render, so hit positions match the drawn positions.
        int adjustedScrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
        
        // Create a copy of buttons list to avoid concurrent modification
        List<class_4185> buttonsCopy = new ArrayList<>(regionButtons);
        // A click callback that hides the popup or sets new regions clears regionButtons while
        // this loop runs. Iterating the copy is unaffected by that.
        for (class_4185 btn : buttonsCopy) {
            // Temporarily adjust button Y for click detection
            int originalY = btn.method_46427();
            int scrolledY = originalY - adjustedScrollOffset;
            btn.method_46419(scrolledY);
            
            // Y is restored before returning, so the stored layout stays unscrolled for the next
            // render and the next click. Rows that render skips as only partly in view take no
            // click either.
            boolean fullyInView = scrolledY >= popupY + scaleToSize3(TITLE_HEIGHT) && scrolledY + btn.method_25364() <= popupY + popupHeight;
            if (fullyInView && btn.method_25402(mouseX, mouseY, button)) {
                btn.method_46419(originalY); // Restore position
                return true;
            }
            
            btn.method_46419(originalY); // Restore position
        }
        
        // Click inside popup but not on buttons - consume it to prevent map interaction
        return true;
    }
    
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        if (!visible) return false;
        
        // Check if mouse is within popup bounds
        if (mouseX < popupX || mouseX > popupX + popupWidth ||
            mouseY < popupY || mouseY > popupY + popupHeight) {
            // Scrolling outside the popup is not consumed, so the map underneath still receives
            // it.
            return false;
        }
        
        int maxScroll = Math.max(0, totalContentHeight - popupHeight);
        // A positive amount scrolls toward the top. One notch of 1.0 moves 20 pixels, and this
        // step is not scaled with the GUI scale.
        double scrollDelta = -amount * 20; // Scroll speed
        // The value is clamped before the cast, so the offset stays within 0 and maxScroll. Half a
        // notch moves 10 pixels.
        scrollOffset = (int) Math.max(0, Math.min(scrollOffset + scrollDelta, maxScroll));
        
        return true;
    }
    
    /**
     * Visibility is not checked here; the rectangle keeps its last layout after hiding.
     */
    public boolean isPointInside(double x, double y) {
        return x >= popupX && x <= popupX + popupWidth &&
               y >= popupY && y <= popupY + popupHeight;
    }
}
