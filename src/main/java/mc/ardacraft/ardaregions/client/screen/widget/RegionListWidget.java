package mc.ardacraft.ardaregions.client.screen.widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4265;
import net.minecraft.class_6379;

import org.jetbrains.annotations.Nullable;

/**
 * Widget that displays the left panel of the region map screen:
 * - "Regions" label
 * - List of all regions with expand/collapse for parent-child hierarchy
 */
public class RegionListWidget extends class_4265<RegionListWidget.RegionEntry> {
    private static final int PADDING = 8;
    private static final int ARROW_WIDTH = 12;
    /**
     * At 0, indentPixels is always 0. Depth shows only through the "└ " prefix and the gray text
     * color.
     */
    private static final int INDENT_STEP = 0; // No indentation, just visual corner marker
    /**
     * The arrow hit test treats this as the row's left edge.
     */
    private static final int PANEL_MARGIN = 0; // Margin from left/top edge (0 for edge-to-edge)
    
    // Colors for custom rendering
    private static final int PANEL_BACKGROUND = 0xF0101010; // Dark, slightly translucent background
    private static final int PANEL_BACKGROUND_OPAQUE = 0xFF1A1A1A; // Fully opaque panel background
    private static final int SECTION_DIVIDER_COLOR = 0xFF555555; // Lighter gray for section divider
    private static final int SECTION_HEADER_COLOR = 0xFFAAAAAA; // Light gray for section header text
    
    private final RegionMapScreen parent;
    private final Map<String, RegionEntry> entryMap = new HashMap<>();
    private final Set<String> expandedRegions = new HashSet<>();
    /**
     * These keep the bounds the caller passed in. The list itself gets a top shifted down by the
     * label offset.
     */
    private final int originalTop;
    private final int originalBottom;
    
    /**
     * Gets the scale adjustment factor to normalize all sizing to GUI size "Large" (scale 3.0).
     * This matches the appearance of "Large" size across different actual scale levels.
     * @return The scale adjustment factor (targetScale / actualScale)
     */
    private double getScaleAdjustment() {
        double actualScale = parent.getClient().method_22683().method_4495();
        double targetScale = 3.0; // GUI size "Large"
        return targetScale / actualScale;
    }
    
    /**
     * Scales a pixel value to match appearance at GUI size "Large" (scale 3.0).
     * @param value The value to scale (in pixels at current scale)
     * @return The scaled value
     */
    private int scaleToSize3(int value) {
        return (int) (value * getScaleAdjustment());
    }
    
    public RegionListWidget(RegionMapScreen parent, int width, int height, int top, int bottom) {
        // List starts below the "Regions" label; top offset and item height are scale adjusted
        super(parent.getClient(), width, height, top + (int)(28 * (3.0 / parent.getClient().method_22683().method_4495())), bottom, (int)(20 * (3.0 / parent.getClient().method_22683().method_4495())));
        this.parent = parent;
        this.originalTop = top;
        this.originalBottom = bottom;
        
        // No X offset - content starts at edge
        this.method_25333(0);
        
        // expandedRegions is still empty here, so only root regions are listed.
        refreshRegions();
    }
    
    @Override
    protected void method_25325(class_332 context) {
        // Don't render default background - we'll render our custom one
    }
    
    /**
     * Renders a background panel for the entire left panel.
     * This should be called before any other rendering to ensure correct z-order.
     */
    public void renderPanelBackground(class_332 context) {
        int panelX = 0; // Start at edge
        int panelY = this.originalTop; // Start at top
        // Constrain width to not exceed left margin (with space for border)
        int maxPanelWidth = parent.getLeftMargin();
        // Use same scale-adjusted border margin as in MapWidget to avoid overlap
        int rightMargin = scaleToSize3(4); // Leave space for border and 2px gap (at scale 3.0: 2px border + 2px gap = 4px)
        // The panel is the list width plus 10 scaled, capped at the left margin minus 4 scaled. At
        // scale 3, width 150 with margin 158 gives min(160, 154) = 154.
        int calculatedWidth = this.field_22742 + scaleToSize3(10);
        // Ensure panel doesn't exceed available width
        int panelWidth = Math.min(calculatedWidth, maxPanelWidth - rightMargin);
        int panelHeight = this.originalBottom - this.originalTop;
        
        // Draw opaque background for entire panel (simplified - no 3D effect)
        context.method_25294(panelX, panelY, panelWidth, panelY + panelHeight, PANEL_BACKGROUND_OPAQUE);
    }
    
    public void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
        int panelX = 0; // Start at edge
        int panelY = originalTop; // Start at top
        // Constrain width to not exceed left margin (with space for border)
        int maxPanelWidth = parent.getLeftMargin();
        // Use same scale-adjusted border margin as in MapWidget to avoid overlap
        int rightMargin = scaleToSize3(4); // Leave space for border and 2px gap (at scale 3.0: 2px border + 2px gap = 4px)
        int calculatedWidth = this.field_22742 + scaleToSize3(10);
        // Ensure panel doesn't exceed available width
        int panelWidth = Math.min(calculatedWidth, maxPanelWidth - rightMargin);
        int panelHeight = originalBottom - originalTop;
        class_327 textRenderer = parent.getTextRenderer();
    
    // "Regions" text at the top, in the section header color
    // Position adjusted by scale factor for size 3 appearance
    int scaledTitleOffset = scaleToSize3(12);
    int scaledDividerOffset = scaleToSize3(10);
    int titleY = panelY + scaledTitleOffset;
    // Align divider directly under "Regions" text
    int dividerY = titleY + scaledDividerOffset;
    int dividerRightMargin = scaleToSize3(8); // Leave space for scrollbar
    // Draw divider first (behind text)
    context.method_25294(panelX, dividerY, panelX + panelWidth - dividerRightMargin, dividerY + 1, SECTION_DIVIDER_COLOR);
    context.method_27535(textRenderer, class_2561.method_43470("Regions"), panelX, titleY, SECTION_HEADER_COLOR);
    
    // Render list entries using ElementListWidget's lifecycle but constrain scissor to avoid overlap
    // Calculate content area bounds (below the "Regions" label) - adjusted by scale factor
    int scaledListAreaOffset = scaleToSize3(24);
    int listAreaY = panelY + scaledListAreaOffset;
    int listAreaHeight = panelHeight - scaledListAreaOffset;
    
    // Use scissor to clip rendering to content area only (below the "Regions" label), in GUI coordinates
    context.method_44379(panelX, listAreaY, panelX + panelWidth, listAreaY + listAreaHeight);
    // finally pops the scissor even if an entry throws, so later drawing is not left clipped.
    try {
        // Render entries directly, using ElementListWidget's positioning and lifecycle
        // But we need to constrain entries to not extend beyond panel width
        int entryCount = this.method_25396().size();
        int maxEntryWidth = panelWidth - rightMargin;
        for (int i = 0; i < entryCount; i++) {
            RegionEntry entry = this.method_25396().get(i);
            // Get position from ElementListWidget's positioning system
            int entryY = this.method_25337(i);
            int entryHeight = this.field_22741;
            int entryX = this.method_25342(); // Use ElementListWidget's entry X position
            // Constrain entry width to panel width
            int entryWidth = Math.min(this.method_25322(), maxEntryWidth);
            
            // Only render if entry is visible in the content area
            if (entryY + entryHeight >= listAreaY && entryY <= listAreaY + listAreaHeight) {
                // Determine hover state
                boolean hovered = mouseX >= entryX && mouseX <= entryX + entryWidth &&
                                mouseY >= entryY && mouseY <= entryY + entryHeight;
                
                // Render the entry
                entry.method_25343(context, i, entryY, entryX, entryWidth, entryHeight, mouseX, mouseY, hovered, delta);
            }
        }
    } finally {
        context.method_44380();
    }
    
    // Re-render label and divider at the end to ensure they're on top of everything
    context.method_25294(panelX, dividerY, panelX + panelWidth - dividerRightMargin, dividerY + 1, SECTION_DIVIDER_COLOR);
    context.method_27535(textRenderer, class_2561.method_43470("Regions"), panelX, titleY, SECTION_HEADER_COLOR);
    
    // Custom scrollbar rendering (only within content area, not overlapping with text)
    // Also respect panel width constraint
    renderScrollbar(context, listAreaY, listAreaHeight, panelWidth);
    }
    
    /**
     * Renders a custom scrollbar within the content area bounds.
     */
    private void renderScrollbar(class_332 context, int listAreaY, int listAreaHeight, int panelWidth) {
        int entryCount = this.method_25396().size();
        if (entryCount == 0) {
            return;
        }
        
        // Calculate if scrollbar is needed
        int totalContentHeight = entryCount * this.field_22741;
        // Scroll range is measured against the clipped area, not the widget's own height.
        int maxScroll = Math.max(0, totalContentHeight - listAreaHeight);
        if (maxScroll <= 0) {
            return; // No scrolling needed
        }
        
        // Scrollbar dimensions - use scale factor adjusted scrollbar width
        int scrollbarWidth = scaleToSize3(6);
        // Position scrollbar within panel bounds with margin from panel edge
        int scrollbarX = panelWidth - scrollbarWidth - scaleToSize3(4); // Right margin from panel edge
        int scrollbarY = listAreaY;
        int scrollbarHeight = listAreaHeight;
        
        // Calculate scrollbar handle size and position
        double visibleRatio = (double) listAreaHeight / totalContentHeight;
        // Use scale factor adjusted minimum handle height
        int minHandleHeight = scaleToSize3(20);
        // For example, a 200 px track with 400 px of content gives a 100 px handle, never below 20
        // scaled. Scroll 100 of a maximum 200 puts the handle 50 px down.
        int handleHeight = Math.max(minHandleHeight, (int) (scrollbarHeight * visibleRatio));
        double scrollAmount = this.method_25341();
        double scrollRatio = maxScroll > 0 ? Math.max(0.0, Math.min(1.0, scrollAmount / maxScroll)) : 0.0;
        int handleY = scrollbarY + (int) (scrollRatio * (scrollbarHeight - handleHeight));
        // Ensure handle doesn't go outside bounds
        handleY = Math.max(scrollbarY, Math.min(handleY, scrollbarY + scrollbarHeight - handleHeight));
        
        // Draw scrollbar background (dark gray)
        context.method_25294(scrollbarX, scrollbarY, scrollbarX + scrollbarWidth, scrollbarY + scrollbarHeight, 0x80444444);
        
        // Draw scrollbar handle (light gray)
        context.method_25294(scrollbarX, handleY, scrollbarX + scrollbarWidth, handleY + handleHeight, 0xFFAAAAAA);
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Note: Background should be rendered separately before this method is called
        // to allow elements to render on top of it
        
        // Render the list content - this will be overlaid on top of background
        renderContent(context, mouseX, mouseY, delta);
    }
    
    /**
     * Returns the longest prefix that fits, followed by "...". Null gives "". If even the ellipsis
     * leaves no room, only "..." is returned.
     */
    private String truncateText(String text, int maxWidth) {
        if (text == null) return "";
        class_327 textRenderer = parent.getTextRenderer();
        if (textRenderer.method_1727(text) <= maxWidth) {
            return text;
        }
        
        String ellipsis = "...";
        int ellipsisWidth = textRenderer.method_1727(ellipsis);
        int availableWidth = maxWidth - ellipsisWidth;
        
        if (availableWidth <= 0) return ellipsis;
        
        // Binary search for the right length
        int left = 0;
        int right = text.length();
        
        while (left < right) {
            // Rounding up makes mid larger than left. Without that, left = mid would loop forever
            // once right is left + 1.
            int mid = (left + right + 1) / 2;
            String candidate = text.substring(0, mid);
            if (textRenderer.method_1727(candidate) <= availableWidth) {
                left = mid;
            } else {
                right = mid - 1;
            }
        }
        
        // left is the length of the longest prefix whose width fits. A 0 gives "..." alone.
        return text.substring(0, left) + ellipsis;
    }
    
    /**
     * Refreshes the list of regions from the region manager.
     */
    public void refreshRegions() {
        // Clear existing entries
        this.method_25339();
        // Cleared together with the list so lookups never return entries from an earlier build.
        // Rebuilt entries start unselected; the screen's selection is marked again at the end.
        entryMap.clear();
        
        // Get all regions from manager
        Collection<Region> allRegions = ArdaRegionsClient.getRegionManager().getAllRegions();
        
        if (allRegions.isEmpty()) {
            return;
        }
        
        // Build a map of regions by ID for easy lookup
        Map<String, Region> regionMap = new HashMap<>();
        for (Region region : allRegions) {
            regionMap.put(region.getId(), region);
        }
        
        // Get root regions (no parent) - sort for consistent ordering
        List<Region> rootRegions = new ArrayList<>();
        for (Region region : allRegions) {
            // A null or empty parent id both count as root.
            if (region.getParentId() == null || region.getParentId().isEmpty()) {
                rootRegions.add(region);
            }
        }
        // Case-sensitive string order. An empty name sorts as "" even though the row shows the id.
        rootRegions.sort(Comparator.comparing(r -> r.getName() != null ? r.getName() : r.getId()));
        
        // Add root regions and their children recursively
        for (Region root : rootRegions) {
            addRegionEntry(root, 0, regionMap);
        }
        setSelectedRegion(parent.getSelectedRegionId());
    }
    
    /**
     * Recursively adds a region entry and its children.
     */
    private void addRegionEntry(Region region, int indent, Map<String, Region> regionMap) {
        addRegionEntry(region, indent, regionMap, new HashSet<>());
    }
    
    /**
     * visited holds only the current path and is emptied on the way back. A cycle stops at the
     * repeated id, while a region listed under two parents appears under each.
     */
    private void addRegionEntry(Region region, int indent, Map<String, Region> regionMap, Set<String> visited) {
        // Prevent infinite recursion
        if (visited.contains(region.getId())) {
            return;
        }
        visited.add(region.getId());
        
        RegionEntry entry = new RegionEntry(region, indent);
        this.method_25321(entry);
        entryMap.put(region.getId(), entry);
        
        // If this region is expanded, add its children
        if (expandedRegions.contains(region.getId())) {
            // Get children and sort them for consistent ordering
            List<Region> children = new ArrayList<>();
            for (String childId : region.getChildrenIds()) {
                Region child = regionMap.get(childId);
                if (child != null) {
                    children.add(child);
                }
            }
            // Sort children alphabetically by name (or ID if no name)
            children.sort(Comparator.comparing(r -> r.getName() != null ? r.getName() : r.getId()));
            
            for (Region child : children) {
                addRegionEntry(child, indent + 1, regionMap, visited);
            }
        }
        
        visited.remove(region.getId());
    }
    
    
    /**
     * Sets the selected region entry.
     */
    public void setSelectedRegion(String regionId) {
        for (RegionEntry entry : this.method_25396()) {
            // Only entries that exist now are marked. An id not in the list leaves every entry
            // unselected.
            entry.setSelected(entry.region.getId().equals(regionId));
        }
    }
    
    @Nullable
    @Override
    public class_364 method_25399() {
        return super.method_25336();
    }
    
    /**
     * Represents a single region entry in the list.
     * This is a simple ElementListWidget.Entry implementation - we manually render it
     * to control positioning.
     */
    public class RegionEntry extends class_4265.class_4266<RegionEntry> {
        private final Region region;
        private final int indent;
        private boolean selected = false;
        private boolean hasChildren = false;
        
        public RegionEntry(Region region, int indent) {
            this.region = region;
            this.indent = indent;
            
            // Check if this region has any children
            Collection<String> childrenIds = region.getChildrenIds();
            // Based on ids alone, so the arrow shows even when none of the children resolve to a
            // region.
            this.hasChildren = childrenIds != null && !childrenIds.isEmpty();
        }
        
        public void setSelected(boolean selected) {
            this.selected = selected;
        }
        
        /**
         * ElementListWidget.Entry method - renders the entry.
         */
        @Override
        public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight, 
                                int mouseX, int mouseY, boolean hovered, float tickDelta) {
            class_327 textRenderer = parent.getTextRenderer();
            
            // Calculate positions - use scale factor adjusted padding and indentation
            int scaledIndentStep = scaleToSize3(INDENT_STEP);
            int scaledPadding = scaleToSize3(PADDING);
            int scaledArrowWidth = scaleToSize3(ARROW_WIDTH);
            int indentPixels = indent * scaledIndentStep;
            
            // Layout: padding + arrow + text
            int rowLeft = x;
            // Constrain rowLeft to not go past panel margin
            rowLeft = Math.max(rowLeft, 0);
            int arrowX = rowLeft + indentPixels + scaledPadding;
            // Leaf rows have no arrow gap, so their text starts where arrows start. At scale 3
            // that is x + 8 for a leaf and x + 24 for a parent.
            int textX = rowLeft + indentPixels + scaledPadding + (hasChildren ? scaledArrowWidth + scaleToSize3(4) : 0);
            // Inverse scale: use 9 (Minecraft's FONT_HEIGHT) instead of textRenderer.fontHeight * scaleFactor
            int textYOffset = scaleToSize3(9);
            int textY = y + (entryHeight - textYOffset) / 2;
            // Constrain arrowX to not go past panel margin
            arrowX = Math.max(arrowX, scaledPadding);
            // Available width for text: entry width minus indentation and padding, but constrain to not exceed panel
            int maxTextWidth = entryWidth - (textX - rowLeft) - scaledPadding;
            
            // Background
            // Selected takes precedence over hover
            int bgColor = 0;
            if (selected) {
                // Opaque blue highlight - makes selected entries clearly visible
                bgColor = 0xFF1E3A8A;
            } else if (hovered) {
                // Semi-transparent dark overlay for hover (only when not selected)
                bgColor = 0x80333333; // Semi-transparent dark
            }
            // 0 means neither selected nor hovered, and no highlight is drawn.
            if (bgColor != 0) {
                // Constrain background to panel bounds (not just list widget bounds)
                // Account for right margin/border - use scale-adjusted margin to avoid overlap
                int panelWidth = parent.getLeftMargin();
                int rightMargin = scaleToSize3(4); // Leave space for border and 2px gap
                int highlightLeft = Math.max(rowLeft, 0);
                // Clipped to the panel's right edge so the highlight stops short of the border
                // gap.
                int highlightRight = Math.min(rowLeft + entryWidth, panelWidth - rightMargin);
                // Only render if there's valid space
                if (highlightLeft < highlightRight) {
                    context.method_25294(highlightLeft, y, highlightRight, y + entryHeight, bgColor);
                }
            }
            
            // Expand/collapse arrow
            if (hasChildren) {
                boolean isExpanded = expandedRegions.contains(region.getId());
                String arrow = isExpanded ? "▼" : "▶";
                int arrowColor = 0xFFFFFFFF; // White
                context.method_27535(textRenderer, class_2561.method_43470(arrow), arrowX, textY, arrowColor);
            }
            
            // Region name - prepend "└ " for child regions
            String displayName = region.getName();
            if (displayName == null || displayName.isEmpty()) {
                displayName = region.getId();
            }
            String displayText = displayName;
            if (indent > 0) {
                // Add visual marker for child regions
                displayText = "└ " + displayName; // Unicode corner + space
            }
            // The width excludes padding and any arrow gap, so long names end in "..." before the
            // right edge.
            String truncatedName = truncateText(displayText, maxTextWidth);
            int textColor;
            if (selected) {
                textColor = 0xFFFFFFFF; // White for selected entries
            } else if (indent > 0) {
                textColor = 0xFFB0B0B0; // Gray for sub-regions
            } else {
                textColor = 0xFFE0E0E0; // Slightly dimmed white for normal entries
            }
            context.method_27535(textRenderer, class_2561.method_43470(truncatedName), textX, textY, textColor);
        }
        
        
        @Override
        public List<? extends class_364> method_25396() {
            // No child elements - we handle clicks manually
            return Collections.emptyList();
        }
        
        @Override
        public List<? extends class_6379> method_37025() {
            // No selectable elements
            return Collections.emptyList();
        }
        
        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            if (button == 0) {
                // Check if clicking on arrow - use scaled values
                int scaledPadding = scaleToSize3(PADDING);
                int scaledArrowWidth = scaleToSize3(ARROW_WIDTH);
                int listLeft = RegionListWidget.PANEL_MARGIN;
                // This uses a fixed X. It matches the drawn arrow only while rows start at x 0 and
                // indentation stays 0.
                int arrowX = listLeft + scaledPadding; // Simplified for hit testing
                int arrowRight = arrowX + scaledArrowWidth;
                boolean clickedOnArrow = hasChildren && mouseX >= arrowX && mouseX <= arrowRight;
                
                if (clickedOnArrow) {
                    // Toggle expand/collapse
                    if (expandedRegions.contains(region.getId())) {
                        expandedRegions.remove(region.getId());
                    } else {
                        expandedRegions.add(region.getId());
                    }
                    // The rebuild replaces every entry, including this one, and marks the
                    // selected region again.
                    refreshRegions();
                    return true;
                }
                
                // Select region (clicking on main entry selects and pans to region)
                parent.setSelectedRegion(region.getId());
                parent.panToRegion(region);
                return true;
            }
            return false;
        }
        
        
        public Region getRegion() {
            return region;
        }
    }
}
