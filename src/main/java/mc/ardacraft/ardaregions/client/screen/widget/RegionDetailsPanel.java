package mc.ardacraft.ardaregions.client.screen.widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.network.ClientRegionNetworking;
import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;
import mc.ardacraft.ardaregions.client.util.RegionUtils;
import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;

/**
 * Details panel for editing region properties in the region map editor.
 *
 * This panel displays a form for editing region details (ID, name, description,
 * parent, discoverability, min/max Y bounds, and polygons) and provides buttons
 * to save, cancel, or delete the region.
 *
 * All dimensions (sizes, paddings, and positions) are scaled to match
 * a GUI scale of 3 for consistent UI proportions
 * regardless of the actual GUI scale.
 */
public class RegionDetailsPanel {

    /**
     * Get the scale adjustment factor based on actual Minecraft scale.
     * This makes 3 literal pixels look the same on any scale by multiplying by the scale.
     * Examples:
     *   - On scale 3: factor = 3 / 3 = 1.0 (unchanged)
     *   - On scale 2: factor = 3 / 2 = 1.5 (3px becomes 4px)
     *   - On scale 4: factor = 3 / 4 = 0.75 (3px becomes 2px)
     *   - On scale 6: factor = 3 / 6 = 0.5 (3px becomes 1px)
     */
    private double getScaleAdjustment() {
        double actualScale = parent.getClient().method_22683().method_4495();
        // Adjust scale to make 3 literal pixels look the same
        double targetScale = 3.0;
        return targetScale / actualScale;
    }

    /**
     * Scale a size to target size 3 (the result is truncated to an int).
     */
    private int scaleToSize3(int size) {
        // The cast truncates toward zero. On scale 4, a size of 10 becomes 7 (from 7.5); on scale
        // 2 it becomes 15. The factor is recomputed on every call, so a GUI scale change shows up
        // in the next layout pass.
        return (int) (size * getScaleAdjustment());
    }

    private static final int PADDING = 10; // Base padding (scaled at render time)
    private static final int SECTION_SPACING = 16; // Spacing between sections (scaled at render time)
    private static final int FIELD_SPACING = 24; // Spacing between fields (scaled at render time)
    private static final int FIELD_HEIGHT = 20; // Standard field height (scaled at render time)
    private static final int LABEL_HEIGHT = 10; // Label height above fields

    // Colors for visual separation
    private static final int SECTION_DIVIDER_COLOR = 0xFF555555;
    private static final int SECTION_HEADER_COLOR = 0xFFAAAAAA;

    // Scrollbar constants
    private static final int SCROLLBAR_WIDTH = 6; // Scaled at render time
    private static final int SCROLLBAR_COLOR = 0xFF666666;
    private static final int SCROLLBAR_HANDLE_COLOR = 0xFF888888;

    /**
     * Get widget bounds scaled to target size 3, inset by the padding on both sides
     * @return Array with [x, width] where x is the scaled x position and width is the scaled width
     */
    private int[] getWidgetBounds() {
        // Example: a 300-wide panel at scale 3 gives widgets starting at x + 10 with width 280. At
        // scale 2 the padding is 15 and the width 270.
        int scaledPadding = scaleToSize3(PADDING);
        // Position widgets starting after padding from panel edge
        int widgetX = x + scaledPadding;
        // Width accounts for scaled padding on left and right
        int widgetWidth = Math.max(1, width - (scaledPadding * 2));
        // Ensure widgets don't extend beyond panel bounds
        int maxWidth = width - (scaledPadding * 2);
        widgetWidth = Math.min(widgetWidth, maxWidth);
        return new int[]{widgetX, widgetWidth};
    }

    private final RegionMapScreen parent;

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    // Helper method to get parent dropdown button Y position
    private int calculateParentDropdownButtonY() {
        // A result of 0 means either a hidden dropdown or a missing Properties section. Callers
        // cannot tell either case apart from a real position.
        if (!parentDropdown.isVisible()) return 0;

        int scaledPadding = scaleToSize3(PADDING);
        int scaledFieldHeight = scaleToSize3(FIELD_HEIGHT);
        int scaledSectionSpacing = scaleToSize3(SECTION_SPACING);
        int scaledFieldSpacing = scaleToSize3(FIELD_SPACING);
        int scaledExtraSpacing = scaleToSize3(8);
        int scaledDividerSpacing = scaleToSize3(12);

        int currentY = y + scaledPadding;

        // Create button
        if (createButtonWidget.field_22764) {
            currentY += scaledFieldHeight + scaledSectionSpacing;
        }

        // Basic info section
        if (idField.field_22764 || nameField.field_22764 || descriptionField.field_22764) {
            currentY += scaledExtraSpacing + scaledDividerSpacing; // Section divider + header
            if (idField.field_22764) {
                currentY += scaledFieldHeight + scaledFieldSpacing;
            }
            if (nameField.field_22764) {
                currentY += scaledFieldHeight + scaledFieldSpacing;
            }
            if (descriptionField.field_22764) {
                currentY += scaledFieldHeight + scaledSectionSpacing;
            }
        }

        // Properties section
        if (parentDropdown.isVisible() || discoverableToggle.field_22764) {
            currentY += scaledExtraSpacing + scaledDividerSpacing; // Section divider + header
            // Approximate position (doesn't account for dropdown opening)
            return currentY - scrollOffset;
        }

        return 0;
    }

    // Scrolling support
    private int scrollOffset = 0;
    /**
     * This is recomputed on every renderContent call, so mouseScrolled acts on the layout of the
     * last drawn frame.
     */
    private boolean needsScrolling = false;

    // UI components - using proper Minecraft widgets
    public class_4185 createButtonWidget;
    public class_342 nameField;
    public class_342 descriptionField;
    public class_342 idField; // Region ID field

    // Parent region dropdown
    public ParentRegionDropdown parentDropdown;

    public class_4185 discoverableToggle;
    public class_4185 saveButtonWidget;
    public class_4185 cancelButtonWidget;
    public class_4185 deleteButtonWidget;
    public class_4185 addPolygonButtonWidget;
    public class_4185 overlayToggleButton;

    // Min/Y and Max/Y fields
    public class_342 minYField;
    public class_342 maxYField;

    // Polygon buttons (will be dynamically created) - using custom widgets for Edit/Delete pairs
    private List<PolygonButtonWidget> polygonButtonWidgets = new ArrayList<>();

    // State
    private Region currentRegion;

    public Region getCurrentRegion() {
        return currentRegion;
    }

    /**
     * null stands for the top-level choice and is sent as-is on save. It is read back from the
     * dropdown only when a click lands on the dropdown in mouseClicked.
     */
    private String selectedParentId;
    private boolean discoverable = false;
    /**
     * After refreshAvailableParents, the first entry is always null, the top-level option. Every
     * other entry is a region ID.
     */
    private List<String> availableParentIds = new ArrayList<>();
    /**
     * This flag decides whether polygons come from temporaryPolygons or from currentRegion, and
     * whether validation rejects an existing ID.
     */
    private boolean isCreatingNew = false;

    // Store polygons while creating a new region (not yet saved to server)
    private List<Polygon> temporaryPolygons = new ArrayList<>();

    // Track the region ID that was just created
    private String pendingCreatedRegionId = null;

    /**
     * Widgets are built once here, so their widths follow the GUI scale at construction time.
     * renderContent later moves them each frame but never resizes them.
     */
    public RegionDetailsPanel(RegionMapScreen parent, int x, int y, int width, int height) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        initializeWidgets();
    }

    /**
     * The Y values here are only starting positions. renderContent sets the Y of every scrolled
     * widget, and of the bottom buttons, on each frame. Everything except the create button starts
     * hidden until setRegion shows it.
     */
    private void initializeWidgets() {
        // Initialize widget bounds
        int[] bounds = getWidgetBounds();
        int panelX = bounds[0];
        int fieldWidth = bounds[1];
        int scaledPadding = scaleToSize3(PADDING);
        int scaledFieldHeight = scaleToSize3(FIELD_HEIGHT);
        int panelY = y + scaledPadding;
        int currentY = panelY;

        // Create button (always at the top) - starts in "ready to create" state
        createButtonWidget = class_4185.method_46430(
            class_2561.method_43470("Create New Region"),
            button -> createNewRegion()
        )
        .method_46434(panelX, currentY, fieldWidth, scaledFieldHeight)
        .method_46431();
        // The create button starts visible and active. createNewRegion clears field_22763 while a
        // region is being drafted, and cancelEdit and a create-mode save set it again.
        createButtonWidget.field_22764 = true;
        createButtonWidget.field_22763 = true;

        // Region ID field
        int scaledSectionSpacing = scaleToSize3(SECTION_SPACING);
        int scaledFieldSpacing = scaleToSize3(FIELD_SPACING);
        currentY += scaledFieldHeight + scaledFieldSpacing; // Create button + spacing
        idField = new class_342(parent.getTextRenderer(), panelX, currentY, fieldWidth, scaledFieldHeight, class_2561.method_43470("ID"));
        idField.method_1888(true);
        idField.method_1880(64);
        // Each ID edit re-runs validateRegion, so the save button's field_22763 tracks both a
        // blank ID and a clash with an existing region ID.
        idField.method_1863(text -> updateSaveButtonWidgetState()); // Update save button when ID changes
        idField.method_1862(false);

        // Name field
        currentY += scaledFieldHeight + scaledFieldSpacing;
        nameField = new class_342(parent.getTextRenderer(), panelX, currentY, fieldWidth, scaledFieldHeight, class_2561.method_43470("Name"));
        nameField.method_1880(128);
        nameField.method_1863(text -> updateSaveButtonWidgetState()); // Update save button when name changes
        nameField.method_1862(false);

        // Description field
        currentY += scaledFieldHeight + scaledFieldSpacing;
        descriptionField = new class_342(parent.getTextRenderer(), panelX, currentY, fieldWidth, scaledFieldHeight, class_2561.method_43470("Description"));
        descriptionField.method_1880(256);
        descriptionField.method_1862(false);

        // Parent region dropdown
        currentY += scaledFieldHeight + scaledSectionSpacing;
        parentDropdown = new ParentRegionDropdown(parent, panelX, currentY, fieldWidth, scaledFieldHeight);
        parentDropdown.setVisible(false);
        // A dropdown change only re-validates. selectedParentId itself is copied from the dropdown
        // in mouseClicked.
        parentDropdown.setOnSelectionChanged(() -> updateSaveButtonWidgetState());

        // Discoverable toggle button
        currentY += scaledFieldHeight + scaledFieldSpacing;
        discoverableToggle = class_4185.method_46430(
            class_2561.method_43470("Discoverable: No"),
            button -> toggleDiscoverable()
        )
        .method_46434(panelX, currentY, fieldWidth, scaledFieldHeight)
        .method_46431();
        discoverableToggle.field_22764 = false;

        // Min Y field
        currentY += scaledFieldHeight + scaledSectionSpacing;
        minYField = new class_342(parent.getTextRenderer(), panelX, currentY, fieldWidth, scaledFieldHeight, class_2561.method_43470("Min Y"));
        // Six characters are enough for values such as -64, 512 or -99999.
        minYField.method_1880(6);
        minYField.method_1862(false);

        // Max Y field
        currentY += scaledFieldHeight + scaledFieldSpacing;
        maxYField = new class_342(parent.getTextRenderer(), panelX, currentY, fieldWidth, scaledFieldHeight, class_2561.method_43470("Max Y"));
        maxYField.method_1880(6);
        maxYField.method_1862(false);

        // Add polygon button
        currentY += scaledFieldHeight + scaledSectionSpacing;
        addPolygonButtonWidget = class_4185.method_46430(
            class_2561.method_43470("Add Polygon"),
            button -> startPolygonCreation()
        )
        .method_46434(panelX, currentY, fieldWidth, scaledFieldHeight)
        .method_46431();
        addPolygonButtonWidget.field_22764 = false;
        currentY += scaledFieldHeight + scaledFieldSpacing;

        // Save/Cancel/Delete buttons at the bottom of the panel (repositioned at render time)
        int saveButtonWidgetY = y + height - scaledFieldHeight - scaledPadding; // Account for scaled padding
        int buttonSpacing = scaleToSize3(4);
        // Three buttons share the row, with two gaps. Example: width 280 and spacing 4 give (280 -
        // 8) / 3 = 90 each, so Cancel sits at +94 and Delete at +188, and the integer remainder
        // leaves 2 pixels unused on the right.
        int buttonWidth = (fieldWidth - (buttonSpacing * 2)) / 3;
        saveButtonWidget = class_4185.method_46430(
            class_2561.method_43470("Save"),
            button -> saveRegion()
        )
        .method_46434(panelX, saveButtonWidgetY, buttonWidth, scaledFieldHeight)
        .method_46431();
        saveButtonWidget.field_22764 = false;

        cancelButtonWidget = class_4185.method_46430(
            class_2561.method_43470("Cancel"),
            button -> cancelEdit()
        )
        .method_46434(panelX + buttonWidth + buttonSpacing, saveButtonWidgetY, buttonWidth, scaledFieldHeight)
        .method_46431();
        cancelButtonWidget.field_22764 = false;

        deleteButtonWidget = class_4185.method_46430(
            class_2561.method_43470("Delete"),
            button -> deleteRegion()
        )
        .method_46434(panelX + (buttonWidth + buttonSpacing) * 2, saveButtonWidgetY, buttonWidth, scaledFieldHeight)
        .method_46431();
        deleteButtonWidget.field_22764 = false;
    }

    /**
     * Truncate text to fit within a given width, adding "..." if needed
     */
    private String truncateText(String text, int maxWidth) {
        // Null text draws as an empty string rather than failing in the width measurement.
        if (text == null) return "";

        class_327 textRenderer = parent.getTextRenderer();
        int textWidth = textRenderer.method_1727(text);

        if (textWidth <= maxWidth) {
            return text;
        }

        // Need to truncate - find how much text we can fit
        String ellipsis = "...";
        int ellipsisWidth = textRenderer.method_1727(ellipsis);
        int availableWidth = maxWidth - ellipsisWidth;

        // When the ellipsis alone is wider than maxWidth, only the ellipsis is returned, even
        // though it overflows.
        if (availableWidth <= 0) {
            return ellipsis;
        }

        // Binary search for the right length
        int left = 0;
        int right = text.length();

        // Invariant: text.substring(0, left) always fits availableWidth (left starts at 0, which
        // is empty). mid rounds up, so each pass strictly narrows the range and the loop ends.
        // Example: if 12 characters fit and 13 do not, left ends at 12.
        while (left < right) {
            int mid = (left + right + 1) / 2;
            String truncated = text.substring(0, mid);
            if (textRenderer.method_1727(truncated) <= availableWidth) {
                left = mid;
            } else {
                right = mid - 1;
            }
        }

        return text.substring(0, left) + ellipsis;
    }

    public void setRegion(Region region) {
        // Save previous creating state before we change it
        boolean wasCreatingNew = isCreatingNew;

        this.currentRegion = region;
        this.isCreatingNew = false;

        // This branch is the empty "No region selected" state. Only the create button stays
        // usable, and polygon widgets are dropped so no stale Edit/Delete pairs remain.
        if (region == null && !wasCreatingNew) {
            // If clearing selection (not creating new), show "nothing selected" state
            // Hide all edit fields, show text instead
            idField.method_1862(false);
            nameField.method_1862(false);
            descriptionField.method_1862(false);
            parentDropdown.setVisible(false);
            discoverableToggle.field_22764 = false;
            addPolygonButtonWidget.field_22764 = false;

            // Hide Min/Y and Max/Y fields in "nothing selected" state
            minYField.method_1862(false);
            maxYField.method_1862(false);

            // Hide all edit action buttons - back to ready to create state
            saveButtonWidget.field_22764 = false;
            cancelButtonWidget.field_22764 = false;
            deleteButtonWidget.field_22764 = false;

            // Clear all polygon buttons
            polygonButtonWidgets.clear();
        } else if (wasCreatingNew) {
            // Create mode - show editable fields with default values
            String newId = "region_" + System.currentTimeMillis();

            idField.method_1852(newId);
            idField.method_1862(true);
            idField.method_1888(true); // Allow editing ID when creating new
            nameField.method_1852("");
            nameField.method_1862(true);
            descriptionField.method_1852("");
            descriptionField.method_1862(true);
            selectedParentId = null;
            updateParentDropdownText();
            parentDropdown.setVisible(true);
            refreshAvailableParents();
            // New regions default to discoverable. Edit mode reads the value from metadata
            // instead.
            discoverable = true; // Default to discoverable
            updateDiscoverableText();
            discoverableToggle.field_22764 = true;

            // Clear polygon buttons and temporary polygons
            polygonButtonWidgets.clear();
            // Polygons drawn for an earlier, cancelled draft are discarded only here, when a new
            // draft starts.
            temporaryPolygons.clear();
            addPolygonButtonWidget.field_22764 = true;

            // Set default Min/Y and Max/Y
            minYField.method_1852("-64");
            minYField.method_1862(true);
            maxYField.method_1852("512");
            maxYField.method_1862(true);

            // Show save/cancel buttons, hide delete button
            saveButtonWidget.field_22764 = true;
            cancelButtonWidget.field_22764 = true;
            deleteButtonWidget.field_22764 = false;

            // The flag is set again after the reset at the top, and before validation. This makes
            // updateSaveButtonWidgetState check temporaryPolygons and duplicate IDs in create
            // mode.
            isCreatingNew = true;
            updateSaveButtonWidgetState(); // Update save button state based on current field values
        } else {
            // Edit mode - region is not null
            // Show all fields
            idField.method_1852(region.getId());
            idField.method_1862(true);
            idField.method_1888(false); // ID is read-only for existing regions
            nameField.method_1852(region.getName());
            nameField.method_1862(true);
            String desc = region.getDescription();
            descriptionField.method_1852(desc != null ? desc : "");
            descriptionField.method_1862(true);
            selectedParentId = region.getParentId();
            updateParentDropdownText();
            parentDropdown.setVisible(true);
            refreshAvailableParents();

            // Discoverable is stored in metadata, default to true if not set
            Object discoverableObj = region.getMetadata("discoverable");
            // A missing or non-Boolean "discoverable" value counts as true, matching the
            // create-mode default.
            discoverable = discoverableObj instanceof Boolean ? (Boolean) discoverableObj : true;
            updateDiscoverableText();
            discoverableToggle.field_22764 = true;

            // Show polygon buttons for this region
            updatePolygonButtonWidgets();
            addPolygonButtonWidget.field_22764 = true;

            // Show Min/Y and Max/Y fields
            // Get minY and maxY from metadata, default to -64 and 512
            Object minYObj = region.getMetadata("minY");
            Object maxYObj = region.getMetadata("maxY");
            // Any stored object is shown through toString. Text that later fails to parse as an
            // int is replaced by a default in saveRegion.
            minYField.method_1852(minYObj != null ? minYObj.toString() : "-64");
            minYField.method_1862(true);
            maxYField.method_1852(maxYObj != null ? maxYObj.toString() : "512");
            maxYField.method_1862(true);

            // Show action buttons
            saveButtonWidget.field_22764 = true;
            cancelButtonWidget.field_22764 = false; // No cancel in edit mode
            deleteButtonWidget.field_22764 = true;
        }
    }

    public void refreshAvailableParents() {
        availableParentIds.clear();
        // The null entry is the top-level option. The comparator below keeps it first.
        availableParentIds.add(null); // Top Level option

        Collection<Region> allRegions = ArdaRegionsClient.getRegionManager().getAllRegions();
        Map<String, Region> regionMap = ArdaRegionsClient.getRegionManager().getRegionsMap();
        String currentRegionId = currentRegion != null ? currentRegion.getId() : null;

        // When creating a new region, use the ID from the ID field if it's filled in
        if (currentRegionId == null && isCreatingNew) {
            String newRegionId = idField.method_1882();
            if (newRegionId != null && !newRegionId.trim().isEmpty()) {
                // Only use it for filtering if no region with this ID exists yet
                if (!regionMap.containsKey(newRegionId)) {
                    currentRegionId = newRegionId;
                }
            }
        }

        // Get viewport bounds for filtering by visibility
        // If no viewport bounds (null), don't filter by viewport (show all)
        double[] viewportBounds = parent.getViewportBounds();
        double worldLeft = viewportBounds != null ? viewportBounds[0] : Double.NEGATIVE_INFINITY;
        double worldRight = viewportBounds != null ? viewportBounds[1] : Double.POSITIVE_INFINITY;
        double worldTop = viewportBounds != null ? viewportBounds[2] : Double.NEGATIVE_INFINITY;
        double worldBottom = viewportBounds != null ? viewportBounds[3] : Double.POSITIVE_INFINITY;

        // Add all regions that:
        // 1. Are not the current region being edited
        // 2. Are not descendants of the current region (to avoid cycles)
        // 3. Would not create a cycle if set as parent
        // 4. Are visible on-screen (if viewport bounds are available)
        for (Region region : allRegions) {
            String regionId = region.getId();

            // Skip if this is the current region
            if (currentRegionId != null && regionId.equals(currentRegionId)) {
                continue;
            }

            // Skip if current region is a descendant of this region (would create cycle)
            if (currentRegionId != null && RegionUtils.isDescendant(currentRegionId, regionId, regionMap)) {
                continue;
            }

            // Skip if setting this as parent would create a cycle
            if (currentRegionId != null && RegionUtils.wouldCreateCycle(currentRegionId, regionId, regionMap)) {
                continue;
            }

            // If we have viewport bounds, only include regions that are visible on-screen
            if (viewportBounds != null) {
                if (!isRegionVisibleOnScreen(region, worldLeft, worldRight, worldTop, worldBottom)) {
                    continue;
                }
            }

            availableParentIds.add(regionId);
        }

        // Sort by name for better usability
        Collections.sort(availableParentIds, (id1, id2) -> {
            // Only one null exists in the list, so null is never compared with null.
            if (id1 == null) return -1; // "Top Level" goes first

            // Null check for id2
            if (id2 == null) return 1;

            Region r1 = regionMap.get(id1);
            Region r2 = regionMap.get(id2);

            String name1 = r1 != null ? r1.getName() : null;
            String name2 = r2 != null ? r2.getName() : null;

            String display1 = (name1 != null && !name1.isEmpty()) ? name1 : id1;
            String display2 = (name2 != null && !name2.isEmpty()) ? name2 : id2;

            // Names are compared case-insensitively, with the ID used when the name is missing or
            // empty. Collections.sort is stable, so equal names keep their map iteration order.
            return display1.compareToIgnoreCase(display2);
        });

        // Update dropdown with available parents
        parentDropdown.setAvailableParents(availableParentIds);
    }

    private void updateParentDropdownText() {
        parentDropdown.setSelectedParentId(selectedParentId);
    }

    /**
     * Check if a region is visible on-screen (has at least one polygon overlapping the viewport)
     */
    private boolean isRegionVisibleOnScreen(Region region, double worldLeft, double worldRight,
                                             double worldTop, double worldBottom) {
        // A region with no polygons is never treated as visible.
        if (region == null || region.getPolygons().isEmpty()) {
            return false;
        }

        // Check if any polygon of this region is visible on-screen
        for (Polygon polygon : region.getPolygons()) {
            if (isPolygonVisible(polygon, worldLeft, worldRight, worldTop, worldBottom)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if a polygon is visible on-screen (overlaps the viewport)
     * Uses simple bounding box intersection check
     */
    private boolean isPolygonVisible(Polygon polygon, double worldLeft, double worldRight,
                                      double worldTop, double worldBottom) {
        if (polygon == null || polygon.getVertices().isEmpty()) {
            return false;
        }

        // Calculate polygon bounding box using all vertices
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;

        for (Point2D vertex : polygon.getVertices()) {
            minX = Math.min(minX, vertex.x);
            maxX = Math.max(maxX, vertex.x);
            minZ = Math.min(minZ, vertex.z);
            maxZ = Math.max(maxZ, vertex.z);
        }

        // Check bounding box intersection with viewport
        return !(maxX < worldLeft || minX > worldRight || maxZ < worldTop || minZ > worldBottom);
    }

    private void updateDiscoverableText() {
        discoverableToggle.method_25355(class_2561.method_43470("Discoverable: " + (discoverable ? "Yes" : "No")));
    }

    /**
     * Every widget is rebuilt, and each captures its list index at this moment. The indices stay
     * valid only until the polygon list changes and this method runs again.
     */
    public void updatePolygonButtonWidgets() {
        polygonButtonWidgets.clear();

        // Show temporary polygons if creating new, otherwise show current region's polygons
        List<Polygon> polygonsToShow;
        if (isCreatingNew) {
            polygonsToShow = temporaryPolygons;
        } else {
            polygonsToShow = currentRegion != null ? currentRegion.getPolygons() : new ArrayList<>();
        }

        if (polygonsToShow.isEmpty()) {
            return;
        }

        for (int i = 0; i < polygonsToShow.size(); i++) {
            Polygon polygon = polygonsToShow.get(i);
            // The index is final so the lambdas below capture the position this widget was built
            // for.
            final int polygonIndex = i;

            // Use scaled widget bounds
            int[] bounds = getWidgetBounds();
            int widgetX = bounds[0];
            int widgetWidth = bounds[1];
            int scaledFieldHeight = scaleToSize3(FIELD_HEIGHT);
            // Y starts at 0 because renderContent places each pair by its index and the scroll
            // offset before drawing it.
            PolygonButtonWidget polyButtonWidget = new PolygonButtonWidget(
                widgetX, 0,
                widgetWidth, scaledFieldHeight,
                polygon,
                polygonIndex,
                () -> editPolygon(polygonIndex),
                () -> deletePolygon(polygonIndex)
            );

            polygonButtonWidgets.add(polyButtonWidget);
        }
    }

    /**
     * Add a temporary polygon (used during region creation)
     */
    public void addTemporaryPolygon(Polygon polygon) {
        // Outside create mode the polygon is dropped silently. Polygons of saved regions go
        // through the network calls instead.
        if (isCreatingNew) {
            temporaryPolygons.add(polygon);
            updatePolygonButtonWidgets();
            // Update save button state since polygons changed
            updateSaveButtonWidgetState();
        }
    }

    /**
     * Remove a temporary polygon (used during region creation)
     */
    public void removeTemporaryPolygon(int index) {
        // Out-of-range indices and calls outside create mode are ignored.
        if (isCreatingNew && index >= 0 && index < temporaryPolygons.size()) {
            temporaryPolygons.remove(index);
            updatePolygonButtonWidgets();
            // Update save button state since polygons changed
            updateSaveButtonWidgetState();
        }
    }

    /**
     * Get temporary polygons (used during region creation)
     */
    public List<Polygon> getTemporaryPolygons() {
        // This returns the live list, not a copy. Adding to it directly skips both the widget
        // rebuild and the save-state update done by addTemporaryPolygon.
        return temporaryPolygons;
    }

    /**
     * Check if currently creating a new region
     */
    public boolean isCreatingNew() {
        return isCreatingNew;
    }

    /**
     * Get the ID of the region that was just created (if any)
     */
    public String getPendingCreatedRegionId() {
        return this.pendingCreatedRegionId;
    }

    /**
     * Clear the pending created region ID (call after it's been processed)
     */
    public void clearPendingCreatedRegionId() {
        this.pendingCreatedRegionId = null;
    }

    /**
     * Validate region data. Returns error message if invalid, null if valid.
     */
    private String validateRegion() {
        // Check if region ID is filled
        String regionId = idField.method_1882();
        // The ID is required after trimming. The duplicate check below uses the trimmed ID too,
        // matching what saveRegion sends.
        if (regionId == null || regionId.trim().isEmpty()) {
            return "Region ID is required";
        }

        regionId = regionId.trim();

        // If creating new region, check if ID already exists
        if (isCreatingNew) {
            Map<String, Region> regionMap = ArdaRegionsClient.getRegionManager().getRegionsMap();
            if (regionMap.containsKey(regionId)) {
                return "Region ID already exists: " + regionId;
            }
        }

        // Check if name is filled
        String name = nameField.method_1882();
        if (name == null || name.trim().isEmpty()) {
            return "Region name is required";
        }

        // Check if at least one polygon exists
        List<Polygon> polygons = isCreatingNew ? temporaryPolygons :
                (currentRegion != null ? currentRegion.getPolygons() : new ArrayList<>());
        if (polygons.isEmpty()) {
            return "At least one polygon is required";
        }

        return null;
    }

    /**
     * Update save button state based on region validation
     */
    private void updateSaveButtonWidgetState() {
        // The responders on idField and nameField are registered before saveButtonWidget is
        // created, so this guard covers any call made before it exists.
        if (saveButtonWidget == null) return;

        String error = validateRegion();
        boolean isValid = error == null;

        // Enable/disable button based on validation
        saveButtonWidget.field_22763 = isValid;
    }

    private void toggleParentDropdown() {
        parentDropdown.toggle();
    }

    private void toggleDiscoverable() {
        discoverable = !discoverable;
        updateDiscoverableText();
    }

    private void toggleMapOverlay() {
        if (parent.getMapOverlayConfig() != null) {
            boolean enabled = !parent.getMapOverlayConfig().isEnabled();
            parent.getMapOverlayConfig().setEnabled(enabled);
            parent.getMapOverlayConfig().save();
            updateOverlayToggleText();

            // Reload texture if enabling
            if (enabled && parent.getMapOverlayRenderer() != null) {
                parent.getMapOverlayRenderer().reloadTexture();
            }
        }
    }

    private void updateOverlayToggleText() {
        if (overlayToggleButton != null && parent.getMapOverlayConfig() != null) {
            boolean enabled = parent.getMapOverlayConfig().isEnabled();
            overlayToggleButton.method_25355(class_2561.method_43470("Map Overlay: " + (enabled ? "ON" : "OFF")));
        }
    }

    private void createNewRegion() {
        // Deselect any current region
        parent.setSelectedRegion(null);

        // Set creating new state
        isCreatingNew = true;
        currentRegion = null;
        pendingCreatedRegionId = null; // Clear any previous pending ID

        // Disable create button when in edit mode
        createButtonWidget.field_22763 = false;

        // Update UI for creating new region - call setRegion with null
        setRegion(null);
    }

    private void cancelEdit() {
        // Reset to "ready to create" state
        isCreatingNew = false;
        createButtonWidget.field_22763 = true;
        setRegion(null);
    }

    /**
     * Invalid data and a parent that would form a cycle both return without a message or a network
     * call.
     */
    private void saveRegion() {
        // Validate before saving
        String validationError = validateRegion();
        if (validationError != null) {
            // Validation should prevent this, but just in case
            return;
        }

        String name = nameField.method_1882();
        String description = descriptionField.method_1882();

        // Get region ID from the ID field
        String regionId = idField.method_1882().trim();

        // Check for cycles (prevent setting parent that would create a cycle)
        Map<String, Region> regionMap = ArdaRegionsClient.getRegionManager().getRegionsMap();
        // While creating, there is no currentRegion, so the typed ID stands in for the cycle
        // check.
        String currentRegionId = currentRegion != null ? currentRegion.getId() : regionId;
        if (selectedParentId != null && !selectedParentId.isEmpty()) {
            if (RegionUtils.wouldCreateCycle(currentRegionId, selectedParentId, regionMap)) {
                // Can't set this parent - would create cycle
                return;
            }
        }

        // Get min and max Y values
        int minY = -64;
        int maxY = 512;
        try {
            String minYText = minYField.method_1882();
            if (minYText != null && !minYText.isEmpty()) {
                minY = Integer.parseInt(minYText);
            }
        } catch (NumberFormatException e) {
            // Use default
        }
        try {
            String maxYText = maxYField.method_1882();
            if (maxYText != null && !maxYText.isEmpty()) {
                maxY = Integer.parseInt(maxYText);
            }
        } catch (NumberFormatException e) {
            // Use default
        }

        if (isCreatingNew) {
            // Create new region from the temporary polygons
            List<Polygon> polygons = new ArrayList<>(temporaryPolygons);

            // Remember the ID of the region being created
            pendingCreatedRegionId = regionId;

            ClientRegionNetworking.sendCreateRegion(
                regionId, name, selectedParentId, description, polygons, minY, maxY, discoverable
            );

            // Reset to "ready to create" state
            isCreatingNew = false;
            temporaryPolygons.clear();
            // The create button becomes usable again. The form fields are left as they are,
            // because setRegion is not called here.
            createButtonWidget.field_22763 = true;
        } else if (currentRegion != null) {
            // Update existing region
            List<Polygon> polygons = new ArrayList<>(currentRegion.getPolygons());
            ClientRegionNetworking.sendUpdateRegion(
                currentRegion.getId(), name, selectedParentId, description, polygons, discoverable, minY, maxY
            );
        }
    }

    private void deleteRegion() {
        if (currentRegion == null) return;

        // The form is cleared at once, without waiting for the server's answer.
        ClientRegionNetworking.sendDeleteRegion(currentRegion.getId());
        setRegion(null);
    }

    private void startPolygonCreation() {
        // Drawing needs either a selected region or an active draft.
        if (currentRegion == null && !isCreatingNew) return;

        String regionId = currentRegion != null ? currentRegion.getId() : null;
        // If creating new, use the region ID from the field
        if (isCreatingNew) {
            String tempId = idField.method_1882();
            if (tempId != null && !tempId.isEmpty()) {
                regionId = tempId;
            } else {
                // Fallback to temporary ID if ID field is empty
                regionId = "temp_" + System.currentTimeMillis();
            }
        }
        parent.startPolygonDrawing(regionId, -1); // -1 means new polygon
    }

    private void editPolygon(int polygonIndex) {
        // Draft polygons are addressed by their index in temporaryPolygons, under the typed or
        // temporary ID, just as startPolygonCreation does.
        if (isCreatingNew) {
            // Editing a temporary polygon during region creation
            if (polygonIndex >= 0 && polygonIndex < temporaryPolygons.size()) {
                String tempId = idField.method_1882();
                if (tempId == null || tempId.isEmpty()) {
                    tempId = "temp_" + System.currentTimeMillis();
                }
                parent.startPolygonDrawing(tempId, polygonIndex);
            }
            return;
        }

        if (currentRegion == null) return;

        if (polygonIndex >= 0 && polygonIndex < currentRegion.getPolygons().size()) {
            String regionId = currentRegion.getId();
            parent.startPolygonDrawing(regionId, polygonIndex);
        }
    }

    private void deletePolygon(int polygonIndex) {
        // Draft polygons are removed locally. Saved polygons are removed by sending an update
        // instead.
        if (isCreatingNew) {
            // Deleting a temporary polygon during region creation
            removeTemporaryPolygon(polygonIndex);
            return;
        }

        if (currentRegion == null) return;

        if (polygonIndex >= 0 && polygonIndex < currentRegion.getPolygons().size()) {
            // The new list keeps the order of the others, so later polygons shift down by one
            // index. currentRegion itself is not modified here.
            List<Polygon> newPolygons = new ArrayList<>();
            for (int i = 0; i < currentRegion.getPolygons().size(); i++) {
                if (i != polygonIndex) {
                    newPolygons.add(currentRegion.getPolygons().get(i));
                }
            }

            // The update carries the current form contents, so unsaved edits to name, description,
            // parent, discoverable and Y bounds are sent along with the deletion.
            String name = nameField.method_1882();
            String description = descriptionField.method_1882();

            // Get min and max Y values
            int minY = 0;
            int maxY = 256;
            try {
                String minYText = minYField.method_1882();
                if (minYText != null && !minYText.isEmpty()) {
                    minY = Integer.parseInt(minYText);
                }
            } catch (NumberFormatException e) {
                // Use default
            }
            try {
                String maxYText = maxYField.method_1882();
                if (maxYText != null && !maxYText.isEmpty()) {
                    maxY = Integer.parseInt(maxYText);
                }
            } catch (NumberFormatException e) {
                // Use default
            }

            // This also triggers validation on the server side only. Deleting the last polygon is
            // not blocked here, even though validateRegion requires one for Save.
            ClientRegionNetworking.sendUpdateRegion(
                currentRegion.getId(), name, selectedParentId, description, newPolygons, discoverable, minY, maxY
            );
        }
    }

    public void renderBackground(class_332 context) {
        // Don't render background - map should be visible underneath
    }

    /**
     * This pass both draws and places widgets. mouseClicked hit-tests the positions set here, so a
     * widget is clickable where it was last drawn.
     */
    public void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
        class_327 textRenderer = parent.getTextRenderer();

        // Get widget bounds (same as used in initializeWidgets)
        int[] bounds = getWidgetBounds();
        int widgetX = bounds[0];
        int widgetWidth = bounds[1];

        // Scale layout dimensions
        int scaledPadding = scaleToSize3(PADDING);
        int scaledFieldHeight = scaleToSize3(FIELD_HEIGHT);
        int scaledSectionSpacing = scaleToSize3(SECTION_SPACING);

        // Calculate scrollable area (exclude button area at bottom)
        int buttonBarHeight = scaledFieldHeight + scaleToSize3(20); // Add margin for button background
        // The bottom bar takes field height plus a 20 margin. At scale 3 that is 20 + 20 = 40
        // pixels off the scrollable height.
        int scrollableHeight = height - buttonBarHeight;
        int calculatedContentHeight = calculateContentHeight();
        needsScrolling = calculatedContentHeight > scrollableHeight;
        // Up to 40 extra pixels of travel are allowed past the content end. Example at scale 3:
        // content 300 with a scrollable height of 240 gives a maximum offset of 300 - 240 + 40 =
        // 100.
        int maxScroll = Math.max(0, calculatedContentHeight - scrollableHeight + scaleToSize3(40));
        // The offset is clamped every frame, so content that shrinks (a region with fewer fields,
        // or a closed dropdown) never leaves it past the end.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));

        // Draw panel background - always draw, buttons will be rendered on top
        int PANEL_BACKGROUND = 0xFF1a1a1a;
        context.method_25294(x, y, x + width, y + height, PANEL_BACKGROUND);

        // Render create button at the top (not affected by scrolling)
        int createButtonY = y + scaledPadding;
        if (createButtonWidget.field_22764) {
            createButtonWidget.method_46421(widgetX);
            createButtonWidget.method_46419(createButtonY);
            createButtonWidget.method_25394(context, mouseX, mouseY, delta);
        }

        // Calculate starting Y position for scrollable content (after create button)
        int createButtonAreaHeight = scaledFieldHeight + scaleToSize3(24) + scaledSectionSpacing; // Button area + extra + section spacing
        int scrollableStartY = y + scaledPadding + createButtonAreaHeight;

        // Adjust scrollable height to account for create button area
        int actualScrollableHeight = scrollableHeight - createButtonAreaHeight;

        // Enable scissor clipping for scrollable area (below create button), in GUI coordinates
        context.method_44379(x, scrollableStartY, x + width, scrollableStartY + actualScrollableHeight);

        int scaledFieldSpacing = scaleToSize3(FIELD_SPACING);
        int scaledLabelHeight = scaleToSize3(LABEL_HEIGHT);

        // The push is paired with the pop in the finally block. This keeps the matrix stack and
        // scissor balanced even if a widget render throws.
        context.method_51448().method_22903();
        try {
            int visibleTop = scrollableStartY;
            int visibleBottom = scrollableStartY + actualScrollableHeight;

            int currentY = scrollableStartY;

            // If no region is selected and not creating new, show "nothing selected" text
            if (currentRegion == null && !isCreatingNew) {
                int textX = x + width / 2;
                int textY = scrollableStartY + actualScrollableHeight / 2; // Center of remaining scrollable area
                context.method_27534(textRenderer,
                    class_2561.method_43470("No region selected"), textX, textY, SECTION_HEADER_COLOR);
            }

            // Basic information section
            if (idField.field_22764 || nameField.field_22764 || descriptionField.field_22764) {
                // Section divider
                int scaledExtraSpacing = scaleToSize3(8);
                currentY += scaledExtraSpacing;
                int dividerX1 = x + scaledPadding;
                int dividerX2 = x + width - scaledPadding;
                // The divider is 1 pixel tall, drawn at the scrolled Y.
                context.method_25294(dividerX1, currentY - scrollOffset, dividerX2, currentY - scrollOffset + 1, SECTION_DIVIDER_COLOR);

                // Section header - properly spaced from divider
                int scaledHeaderSpacing = scaleToSize3(4);
                // The header sits above the divider by the label height plus a 4-unit gap.
                int headerY = currentY - scrollOffset - scaledLabelHeight - scaledHeaderSpacing;
                context.method_27535(textRenderer,
                    class_2561.method_43470("Basic Information"),
                    x + scaledPadding, headerY, SECTION_HEADER_COLOR);
                int scaledDividerSpacing = scaleToSize3(12);
                currentY += scaledDividerSpacing;

                // Region ID field
                if (idField.field_22764) {
                    int fieldBottom = currentY + scaledFieldHeight;
                    if (fieldBottom >= visibleTop && currentY <= visibleBottom + scrollOffset) {
                        // The field's Y is set before drawing, so the label, the field and later
                        // clicks all use the same scrolled position.
                        idField.method_46419(currentY - scrollOffset);
                        context.method_27535(textRenderer,
                            class_2561.method_43470("ID:"), widgetX, currentY - scrollOffset - scaledLabelHeight, 0xFFCCCCCC);
                        idField.method_25394(context, mouseX, mouseY, delta);
                    }
                    // Height is added even when the field is culled, so the rows below keep their
                    // positions.
                    currentY += scaledFieldHeight + scaledFieldSpacing;
                }

                // Name field
                if (nameField.field_22764) {
                    int fieldBottom = currentY + scaledFieldHeight;
                    if (fieldBottom >= visibleTop && currentY <= visibleBottom + scrollOffset) {
                        nameField.method_46419(currentY - scrollOffset);
                        context.method_27535(textRenderer,
                            class_2561.method_43470("Name:"), widgetX, currentY - scrollOffset - scaledLabelHeight, 0xFFCCCCCC);
                        nameField.method_25394(context, mouseX, mouseY, delta);
                    }
                    currentY += scaledFieldHeight + scaledFieldSpacing;
                }

                // Description field
                if (descriptionField.field_22764) {
                    int fieldBottom = currentY + scaledFieldHeight;
                    if (fieldBottom >= visibleTop && currentY <= visibleBottom + scrollOffset) {
                        descriptionField.method_46419(currentY - scrollOffset);
                        context.method_27535(textRenderer,
                            class_2561.method_43470("Description:"), widgetX, currentY - scrollOffset - scaledLabelHeight, 0xFFCCCCCC);
                        descriptionField.method_25394(context, mouseX, mouseY, delta);
                    }
                    currentY += scaledFieldHeight + scaledSectionSpacing;
                }
            }

            // Properties section
            if (parentDropdown.isVisible() || discoverableToggle.field_22764) {
                // Section divider
                int scaledExtraSpacing = scaleToSize3(8);
                currentY += scaledExtraSpacing;
                context.method_25294(x + scaledPadding, currentY - scrollOffset,
                           x + width - scaledPadding, currentY - scrollOffset + 1,
                           SECTION_DIVIDER_COLOR);

                // Section header - properly spaced from divider
                int scaledHeaderSpacing = scaleToSize3(4);
                context.method_27535(textRenderer,
                    class_2561.method_43470("Properties"),
                    x + scaledPadding, currentY - scrollOffset - scaledLabelHeight - scaledHeaderSpacing, SECTION_HEADER_COLOR);
                int scaledDividerSpacing = scaleToSize3(12);
                currentY += scaledDividerSpacing;

                // Parent Region dropdown
                if (parentDropdown.isVisible()) {
                    // Calculate the actual screen Y position for the button
                    int buttonScreenY = currentY - scrollOffset;

                    // Set the button position first so it renders at the correct place
                    parentDropdown.setX(widgetX);
                    // The position is set before renderButton, and mouseScrolled reads the same
                    // getY to locate the open list.
                    parentDropdown.setY(buttonScreenY);

                    // Render the dropdown button
                    int buttonBottom = currentY + scaledFieldHeight;
                    if (buttonBottom >= visibleTop && currentY <= visibleBottom + scrollOffset) {
                        parentDropdown.renderButton(context, mouseX, mouseY, delta);
                    }

                    // If dropdown is open, render the list below the button
                    if (parentDropdown.isOpen()) {
                        // Dropdown starts right after the button bottom
                        int dropdownY = buttonScreenY + scaledFieldHeight;
                        int dropdownHeight = parentDropdown.getDropdownHeight();
                        int dropdownBottom = dropdownY + dropdownHeight;

                        // Check if dropdown is visible (account for scroll offset)
                        if (dropdownBottom >= visibleTop - scrollOffset && dropdownY <= visibleBottom - scrollOffset) {
                            parentDropdown.renderDropdownList(context, mouseX, mouseY, delta);
                        }
                        // Add dropdown height to currentY for subsequent content
                        currentY += dropdownHeight;
                    }

                    // Add field height + spacing (dropdown button takes this space)
                    currentY += scaledFieldHeight + scaledFieldSpacing;
                }

                // Discoverable toggle
                if (discoverableToggle.field_22764) {
                    int buttonBottom = currentY + scaledFieldHeight;
                    if (buttonBottom >= visibleTop && currentY <= visibleBottom + scrollOffset) {
                        discoverableToggle.method_46421(widgetX);
                        discoverableToggle.method_46419(currentY - scrollOffset);
                        discoverableToggle.method_25394(context, mouseX, mouseY, delta);
                    }
                    currentY += scaledFieldHeight + scaledSectionSpacing;
                }
            }

            // Min/Y and Max/Y fields (only shown when editing a region, not when nothing is selected)
            if (minYField.field_22764 || maxYField.field_22764) {
                // Section divider
                int scaledExtraSpacing = scaleToSize3(8);
                currentY += scaledExtraSpacing;
                context.method_25294(x + scaledPadding, currentY - scrollOffset,
                           x + width - scaledPadding, currentY - scrollOffset + 1,
                           SECTION_DIVIDER_COLOR);

                // Section header
                int scaledHeaderSpacing = scaleToSize3(4);
                context.method_27535(textRenderer,
                    class_2561.method_43470("Bounds"),
                    x + scaledPadding, currentY - scrollOffset - scaledLabelHeight - scaledHeaderSpacing, SECTION_HEADER_COLOR);
                int scaledDividerSpacing = scaleToSize3(12);
                currentY += scaledDividerSpacing;

                // Min Y field
                if (minYField.field_22764) {
                    int fieldBottom = currentY + scaledFieldHeight;
                    if (fieldBottom >= visibleTop && currentY <= visibleBottom + scrollOffset) {
                        minYField.method_46419(currentY - scrollOffset);
                        context.method_27535(textRenderer,
                            class_2561.method_43470("Min Y:"), widgetX, currentY - scrollOffset - scaledLabelHeight, 0xFFCCCCCC);
                        minYField.method_25394(context, mouseX, mouseY, delta);
                    }
                    currentY += scaledFieldHeight + scaledFieldSpacing;
                }

                // Max Y field
                if (maxYField.field_22764) {
                    int fieldBottom = currentY + scaledFieldHeight;
                    if (fieldBottom >= visibleTop && currentY <= visibleBottom + scrollOffset) {
                        maxYField.method_46419(currentY - scrollOffset);
                        context.method_27535(textRenderer,
                            class_2561.method_43470("Max Y:"), widgetX, currentY - scrollOffset - scaledLabelHeight, 0xFFCCCCCC);
                        maxYField.method_25394(context, mouseX, mouseY, delta);
                    }
                    currentY += scaledFieldHeight + scaledSectionSpacing;
                }
            }

            // Polygons section
            if (addPolygonButtonWidget.field_22764 || !polygonButtonWidgets.isEmpty()) {
                    // Section divider
                    int scaledExtraSpacing = scaleToSize3(8);
                    currentY += scaledExtraSpacing;
                    context.method_25294(x + scaledPadding, currentY - scrollOffset,
                               x + width - scaledPadding, currentY - scrollOffset + 1, SECTION_DIVIDER_COLOR);

                    // Section header - properly spaced from divider
                    int scaledHeaderSpacing = scaleToSize3(4);
                    context.method_27535(textRenderer,
                        class_2561.method_43470("Polygons"),
                        x + scaledPadding, currentY - scrollOffset - scaledLabelHeight - scaledHeaderSpacing, SECTION_HEADER_COLOR);
                    int scaledDividerSpacing = scaleToSize3(12);
                    currentY += scaledDividerSpacing;

                // Add polygon button
                if (addPolygonButtonWidget.field_22764) {
                    int buttonBottom = currentY + scaledFieldHeight;
                    if (buttonBottom >= visibleTop && currentY <= visibleBottom + scrollOffset) {
                        addPolygonButtonWidget.method_46421(widgetX);
                        addPolygonButtonWidget.method_46419(currentY - scrollOffset);
                        addPolygonButtonWidget.method_25394(context, mouseX, mouseY, delta);
                    }
                    currentY += scaledFieldHeight + scaledFieldSpacing;
                }

                // Polygon buttons - render manually with scroll offset (inside scissor)
                for (PolygonButtonWidget polyButtonWidget : polygonButtonWidgets) {
                    int buttonIndex = polygonButtonWidgets.indexOf(polyButtonWidget);
                    // Each pair's Y comes from its list index, in steps of field height plus field
                    // spacing, starting below the Add Polygon button.
                    int buttonBaseY = currentY + (buttonIndex * (scaledFieldHeight + scaledFieldSpacing));
                    int buttonBottom = buttonBaseY + scaledFieldHeight;

                    if (buttonBottom >= visibleTop && buttonBaseY <= visibleBottom + scrollOffset) {
                        polyButtonWidget.updateY(buttonBaseY - scrollOffset);
                        polyButtonWidget.render(context, mouseX, mouseY, delta);
                    }
                }
            }

        } finally {
            // These lines run even after an exception. The bottom buttons are drawn after the
            // scissor is off, so they are never clipped.
            context.method_51448().method_22909();
            // Disable scissor after rendering scrollable content
            context.method_44380();

            // Render save/cancel/delete buttons at the bottom (always visible, independent of scrolling)
            int scaledPaddingFinal = scaleToSize3(PADDING); // Scale at render time
            int scaledFieldHeightFinal = scaleToSize3(FIELD_HEIGHT); // Scale at render time
            int buttonY = y + height - scaledFieldHeightFinal - scaledPaddingFinal;
            // Buttons align with widget bounds
            int buttonSpacingFinal = scaleToSize3(4);
            // Unlike initializeWidgets, this width is kept at least 1. Only the X positions are
            // applied; the button widths stay as set at construction.
            int buttonWidth = Math.max(1, (widgetWidth - (buttonSpacingFinal * 2)) / 3);

            // Render background behind buttons if any are visible (to cover scrollable content)
            if (saveButtonWidget.field_22764 || cancelButtonWidget.field_22764 || deleteButtonWidget.field_22764) {
                int buttonAreaWidth = widgetWidth;
                int buttonAreaHeight = scaledFieldHeightFinal + scaleToSize3(20); // Button height + extra
                int buttonAreaX = widgetX; // Align with widget bounds
                int buttonAreaY = buttonY - scaleToSize3(16); // Start slightly above buttons
                context.method_25294(buttonAreaX, buttonAreaY, buttonAreaX + buttonAreaWidth, buttonAreaY + buttonAreaHeight, PANEL_BACKGROUND);
            }

            if (saveButtonWidget.field_22764) {
                saveButtonWidget.method_46421(widgetX);
                saveButtonWidget.method_46419(buttonY);
                saveButtonWidget.method_25394(context, mouseX, mouseY, delta);
            }

            if (cancelButtonWidget.field_22764) {
                cancelButtonWidget.method_46421(widgetX + buttonWidth + buttonSpacingFinal);
                cancelButtonWidget.method_46419(buttonY);
                cancelButtonWidget.method_25394(context, mouseX, mouseY, delta);
            }

            if (deleteButtonWidget.field_22764) {
                deleteButtonWidget.method_46421(widgetX + (buttonWidth + buttonSpacingFinal) * 2);
                deleteButtonWidget.method_46419(buttonY);
                deleteButtonWidget.method_25394(context, mouseX, mouseY, delta);
            }
        }
    }

    public void render(class_332 context, int mouseX, int mouseY, float delta) {
        renderContent(context, mouseX, mouseY, delta);
    }

    /**
     * Each section here must add the same amounts as renderContent does for it. A section added to
     * one method and not the other makes the scroll range wrong.
     */
    private int calculateContentHeight() {
        // Scale layout dimensions
        int scaledPadding = scaleToSize3(PADDING);
        int scaledFieldHeight = scaleToSize3(FIELD_HEIGHT);
        int scaledSectionSpacing = scaleToSize3(SECTION_SPACING);
        int scaledFieldSpacing = scaleToSize3(FIELD_SPACING);
        int scaledExtraSpacing = scaleToSize3(8);
        int scaledDividerSpacing = scaleToSize3(12);

        int contentHeight = scaledPadding;

        // Create button area
        if (createButtonWidget.field_22764) {
            // The create button adds field height plus 24 when visible.
            contentHeight += scaledFieldHeight + scaleToSize3(24); // Button + extra spacing
        }

        // Map overlay toggle (if present)
        if (overlayToggleButton != null && overlayToggleButton.field_22764) {
            contentHeight += scaledFieldHeight + scaledSectionSpacing;
        }

        // Basic information section
        if (idField.field_22764 || nameField.field_22764 || descriptionField.field_22764) {
            contentHeight += scaledExtraSpacing + scaledDividerSpacing; // Section divider + header
            if (idField.field_22764) {
                contentHeight += scaledFieldHeight + scaledFieldSpacing;
            }
            if (nameField.field_22764) {
                contentHeight += scaledFieldHeight + scaledFieldSpacing;
            }
            if (descriptionField.field_22764) {
                contentHeight += scaledFieldHeight + scaledSectionSpacing;
            }
        }

        // Properties section
        if (parentDropdown.isVisible() || discoverableToggle.field_22764) {
            contentHeight += scaledExtraSpacing + scaledDividerSpacing; // Section divider + header
            if (parentDropdown.isVisible()) {
                contentHeight += scaledFieldHeight; // Dropdown button
                // If dropdown is open, the list adds to content height
                if (parentDropdown.isOpen()) {
                    contentHeight += parentDropdown.getDropdownHeight();
                }
                contentHeight += scaledFieldSpacing;
            }
            if (discoverableToggle.field_22764) {
                contentHeight += scaledFieldHeight + scaledSectionSpacing;
            }
        }

        // Min/Y and Max/Y fields
        if (minYField.field_22764 || maxYField.field_22764) {
            contentHeight += scaledExtraSpacing + scaledDividerSpacing; // Section divider + header
            if (minYField.field_22764) {
                contentHeight += scaledFieldHeight + scaledFieldSpacing;
            }
            if (maxYField.field_22764) {
                contentHeight += scaledFieldHeight + scaledSectionSpacing;
            }
        }

        // Polygons section
        if (addPolygonButtonWidget.field_22764 || !polygonButtonWidgets.isEmpty()) {
            contentHeight += scaledExtraSpacing + scaledDividerSpacing; // Section header
            if (addPolygonButtonWidget.field_22764) {
                contentHeight += scaledFieldHeight + scaledFieldSpacing;
            }
            // Each polygon pair adds one field height plus field spacing, matching the step used
            // when placing them.
            contentHeight += polygonButtonWidgets.size() * (scaledFieldHeight + scaledFieldSpacing);
        }

        // Add space for save/cancel button at the end
        contentHeight += scaledFieldHeight + scaledPadding;

        return contentHeight;
    }

    private void renderScrollbar(class_332 context, int mouseX, int mouseY) {
        // Scale scrollbar width at render time
        int scaledScrollbarWidth = scaleToSize3(SCROLLBAR_WIDTH);
        int scrollbarX = x + width - scaledScrollbarWidth - scaleToSize3(2);
        int scrollbarY = y + scaleToSize3(2);
        int scrollbarHeight = height - scaleToSize3(4);

        // Draw scrollbar track
        context.method_25294(scrollbarX, scrollbarY, scrollbarX + scaledScrollbarWidth, scrollbarY + scrollbarHeight, SCROLLBAR_COLOR);

        // Calculate handle size and position
        int contentHeight = calculateContentHeight();
        double visibleRatio = (double) height / contentHeight;
        int minHandleHeight = scaleToSize3(20);
        int handleHeight = Math.max(minHandleHeight, (int)(scrollbarHeight * visibleRatio));

        // Calculate handle position
        int maxScrollValue = Math.max(1, contentHeight - height + scaleToSize3(40));
        int handleY = scrollbarY + (int)((scrollbarHeight - handleHeight) * ((double)scrollOffset / maxScrollValue));

        // Draw scrollbar handle
        context.method_25294(scrollbarX, handleY, scrollbarX + scaledScrollbarWidth, handleY + handleHeight, SCROLLBAR_HANDLE_COLOR);
    }

    /**
     * The order matters. Fixed buttons come first, then the button bar area, then the open
     * dropdown, then the fields and other widgets. Each step keeps clicks from reaching what is
     * drawn beneath it.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean clicked = false;
        int scaledFieldHeight = scaleToSize3(FIELD_HEIGHT);

        // Calculate button bar area (matching renderContent logic)
        int buttonAreaHeight = scaledFieldHeight + scaleToSize3(20); // Add margin for action area
        // Scrollable area height (account for action area at the bottom)
        int scrollableHeight = height - buttonAreaHeight;
        // Action area starts at the bottom of the scrollable region
        int buttonBarStartY = y + scrollableHeight;
        // The bar area starts at y plus the scrollable height used in renderContent, 40 units
        // above the panel bottom at scale 3.
        boolean isInButtonBarArea = mouseY >= buttonBarStartY;

        // Check save/cancel/delete buttons first (always at the bottom, independent of scrolling)
        if (saveButtonWidget.field_22764 && saveButtonWidget.method_25402(mouseX, mouseY, button)) {
            return true; // Return immediately after button click
        }
        if (cancelButtonWidget.field_22764 && cancelButtonWidget.method_25402(mouseX, mouseY, button)) {
            return true; // Return immediately after button click
        }
        if (deleteButtonWidget.field_22764 && deleteButtonWidget.method_25402(mouseX, mouseY, button)) {
            return true; // Return immediately after button click
        }

        // Clicks in the button bar area don't reach the scrollable content behind it
        if (isInButtonBarArea) {
            return false;
        }

        // Check parent dropdown - handle open dropdown first (before widgets behind it)
        if (parentDropdown.isVisible()) {
            // The widget's mouseClicked method handles both button clicks and dropdown item clicks
            boolean clickedOnDropdown = parentDropdown.mouseClicked(mouseX, mouseY, button);
            if (clickedOnDropdown) {
                // Update selectedParentId when dropdown selection changes
                selectedParentId = parentDropdown.getSelectedParentId();
                return true; // Return immediately after dropdown click - don't check widgets behind it
            }

            // If clicked outside dropdown, close it
            if (parentDropdown.isOpen()) {
                parentDropdown.close();
            }
        }

        // Check text fields for focus - handle focus/unfocus and track clicks (but don't return early)
        if (idField.field_22764 && idField.method_25402(mouseX, mouseY, button)) {
            idField.method_25365(true);
            nameField.method_25365(false);
            descriptionField.method_25365(false);
            minYField.method_25365(false);
            maxYField.method_25365(false);
            clicked = true;
        } else if (nameField.field_22764 && nameField.method_25402(mouseX, mouseY, button)) {
            idField.method_25365(false);
            nameField.method_25365(true);
            descriptionField.method_25365(false);
            minYField.method_25365(false);
            maxYField.method_25365(false);
            clicked = true;
        } else if (descriptionField.field_22764 && descriptionField.method_25402(mouseX, mouseY, button)) {
            idField.method_25365(false);
            nameField.method_25365(false);
            descriptionField.method_25365(true);
            minYField.method_25365(false);
            maxYField.method_25365(false);
            clicked = true;
        } else if (minYField.field_22764 && minYField.method_25402(mouseX, mouseY, button)) {
            idField.method_25365(false);
            nameField.method_25365(false);
            descriptionField.method_25365(false);
            minYField.method_25365(true);
            maxYField.method_25365(false);
            clicked = true;
        } else if (maxYField.field_22764 && maxYField.method_25402(mouseX, mouseY, button)) {
            idField.method_25365(false);
            nameField.method_25365(false);
            descriptionField.method_25365(false);
            minYField.method_25365(false);
            maxYField.method_25365(true);
            clicked = true;
        }

        // Check other widgets (save/cancel/delete handled above)
        // Create button only reacts while active
        if (createButtonWidget.field_22763 && createButtonWidget.method_25402(mouseX, mouseY, button)) {
            clicked = true;
        }
        // Overlay toggle, if present and visible
        if (overlayToggleButton != null && overlayToggleButton.field_22764 && overlayToggleButton.method_25402(mouseX, mouseY, button)) {
            clicked = true;
        }
        if (discoverableToggle.field_22764 && discoverableToggle.method_25402(mouseX, mouseY, button)) {
            clicked = true;
        }
        if (addPolygonButtonWidget.field_22764 && addPolygonButtonWidget.method_25402(mouseX, mouseY, button)) {
            clicked = true;
        }

        // Check polygon buttons (manually rendered, so check them manually too)
        // Make a copy of the list to avoid ConcurrentModificationException if the list is modified during iteration
        List<PolygonButtonWidget> polygonButtonWidgetsCopy = new ArrayList<>(polygonButtonWidgets);
        for (PolygonButtonWidget polyButtonWidget : polygonButtonWidgetsCopy) {
            if (polyButtonWidget.mouseClicked(mouseX, mouseY, button)) {
                clicked = true;
            }
        }

        return clicked;
    }

    /**
     * The first focused field in this fixed order gets the key, and its result is returned. With
     * none focused, the key is left for the caller.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (idField.method_25370()) {
            return idField.method_25404(keyCode, scanCode, modifiers);
        }
        if (nameField.method_25370()) {
            return nameField.method_25404(keyCode, scanCode, modifiers);
        }
        if (descriptionField.method_25370()) {
            return descriptionField.method_25404(keyCode, scanCode, modifiers);
        }
        if (minYField.method_25370()) {
            return minYField.method_25404(keyCode, scanCode, modifiers);
        }
        if (maxYField.method_25370()) {
            return maxYField.method_25404(keyCode, scanCode, modifiers);
        }
        return false;
    }

    /**
     * Characters follow the same focus order as keyPressed.
     */
    public boolean charTyped(char chr, int modifiers) {
        if (idField.method_25370()) {
            return idField.method_25400(chr, modifiers);
        }
        if (nameField.method_25370()) {
            return nameField.method_25400(chr, modifiers);
        }
        if (descriptionField.method_25370()) {
            return descriptionField.method_25400(chr, modifiers);
        }
        if (minYField.method_25370()) {
            return minYField.method_25400(chr, modifiers);
        }
        if (maxYField.method_25370()) {
            return maxYField.method_25400(chr, modifiers);
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Check if mouse is over dropdown list - if so, let dropdown handle it
        if (parentDropdown.isVisible() && parentDropdown.isOpen()) {
            int dropdownX = parentDropdown.getX();
            // The list sits directly below the dropdown button, so its top is the button's last
            // rendered Y plus the button height.
            int dropdownY = parentDropdown.getY() + parentDropdown.getHeight(); // Use current button Y (where button is on screen)
            int dropdownHeight = parentDropdown.getDropdownHeight();

            if (mouseX >= dropdownX && mouseX < dropdownX + parentDropdown.getWidth() &&
                mouseY >= dropdownY && mouseY < dropdownY + dropdownHeight) {
                // Let dropdown handle scrolling
                if (parentDropdown.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                    return true;
                }
            }
        }

        // Otherwise, handle normal scrolling
        if (mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height) {
            if (needsScrolling) {
                // Calculate new scroll offset
                int scrollDelta = (int)(-verticalAmount * scaleToSize3(20));
                // The result is clamped at 0 at the low end and at the content end plus 40 units
                // at the high end.
                scrollOffset = Math.max(0, Math.min(scrollOffset + scrollDelta,
                    Math.max(0, calculateContentHeight() - height + scaleToSize3(40))));

                return true;
            }
        }
        return false;
    }

    /**
     * Only visible fields are ticked, so hidden fields keep their state unchanged.
     */
    public void tick() {
        if (idField.field_22764) {
            idField.method_1865();
        }
        if (nameField.field_22764) {
            nameField.method_1865();
        }
        if (descriptionField.field_22764) {
            descriptionField.method_1865();
        }
        if (minYField.field_22764) {
            minYField.method_1865();
        }
        if (maxYField.field_22764) {
            maxYField.method_1865();
        }

        // Update overlay toggle button text
        updateOverlayToggleText();
    }

    /**
     * Custom widget for polygon buttons with Edit/Delete buttons side by side
     */
    private static class PolygonButtonWidget {
        private final int x;
        private final int width;
        private final int height;
        private int y;
        private final Polygon polygon;
        private final int index;
        private final class_4185 editButtonWidget;
        private final class_4185 deleteButtonWidget;

        /**
         * index is the position in the list this widget was built from. It is shown as index + 1
         * and passed to the edit and delete callbacks.
         */
        public PolygonButtonWidget(int x, int y, int width, int height,
                                   Polygon polygon, int index,
                                   Runnable onEdit, Runnable onDelete) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.polygon = polygon;
            this.index = index;

            // Split width between the two buttons with small gap
            int buttonWidth = (width - 10) / 2;
            this.editButtonWidget = class_4185.method_46430(
                class_2561.method_43470("Edit"),
                button -> onEdit.run()
            )
            .method_46434(x, y, buttonWidth, height)
            .method_46431();
            this.deleteButtonWidget = class_4185.method_46430(
                class_2561.method_43470("Delete"),
                button -> onDelete.run()
            )
            .method_46434(x + buttonWidth + 5, y, buttonWidth, height)
            .method_46431();
        }

        /**
         * X is re-applied along with Y, using the same split as the constructor, so both buttons
         * stay side by side.
         */
        public void updateY(int newY) {
            this.y = newY;
            int buttonWidth = (width - 10) / 2;
            editButtonWidget.method_46419(newY);
            deleteButtonWidget.method_46419(newY);
            editButtonWidget.method_46421(x);
            deleteButtonWidget.method_46421(x + buttonWidth + 5);
        }

        public void render(class_332 context, int mouseX, int mouseY, float delta) {
            // Render label above buttons (truncated to fit width)
            class_327 textRenderer = class_310.method_1551().field_1772;
            // Example label: "Polygon 1 (4 vertices)" for the first polygon with four vertices.
            String polyText = "Polygon " + (index + 1) + " (" + polygon.getVertices().size() + " vertices)";
            // The label may use up to the widget width minus 10. Past that it is cut with the same
            // binary search as truncateText.
            int maxTextWidth = width - 10; // Leave some padding
            String truncatedText = polyText;
            if (textRenderer.method_1727(polyText) > maxTextWidth) {
                // Truncate to fit width
                String ellipsis = "...";
                int ellipsisWidth = textRenderer.method_1727(ellipsis);
                int availableWidth = maxTextWidth - ellipsisWidth;
                if (availableWidth > 0) {
                    // Binary search for the right length
                    int left = 0;
                    int right = polyText.length();
                    while (left < right) {
                        int mid = (left + right + 1) / 2;
                        String test = polyText.substring(0, mid);
                        if (textRenderer.method_1727(test) <= availableWidth) {
                            left = mid;
                        } else {
                            right = mid - 1;
                        }
                    }
                    truncatedText = polyText.substring(0, left) + ellipsis;
                } else {
                    truncatedText = ellipsis;
                }
            }
            // The label is drawn a fixed 12 pixels above the buttons, without scaling.
            context.method_27535(textRenderer,
                class_2561.method_43470(truncatedText), x, y - 12, 0xFFCCCCCC);

            editButtonWidget.method_25394(context, mouseX, mouseY, delta);
            deleteButtonWidget.method_25394(context, mouseX, mouseY, delta);
        }

        /**
         * Edit is checked first, and only one callback runs per click.
         */
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (editButtonWidget.method_25402(mouseX, mouseY, button)) {
                return true;
            }
            if (deleteButtonWidget.method_25402(mouseX, mouseY, button)) {
                return true;
            }
            return false;
        }
    }
}
