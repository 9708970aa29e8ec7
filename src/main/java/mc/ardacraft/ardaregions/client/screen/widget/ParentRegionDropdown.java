package mc.ardacraft.ardaregions.client.screen.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * A dropdown widget for selecting a parent region.
 * Displays available parent regions and handles selection.
 */
public class ParentRegionDropdown {
    private final RegionMapScreen parent;
    private class_4185 button;
    
    private boolean isOpen = false;
    private boolean visible = false;
    private List<String> availableParentIds = new ArrayList<>();
    private String selectedParentId = null; // null means "None"
    private int scrollOffset = 0;
    private Runnable onSelectionChanged;
    
    // Position and size
    private int x;
    private int y;
    private int width;
    private int height;
    
    // Dropdown list dimensions
    private static final int MAX_DROPDOWN_HEIGHT = 120; // Max height for dropdown list (at scale 3.0)
    private static final int ITEM_HEIGHT = 20; // Height of each dropdown item (at scale 3.0)
    
    // Colors
    private static final int DROPDOWN_BACKGROUND = 0xFF2A2A2A;
    private static final int DROPDOWN_BORDER = 0xFF555555;
    private static final int HOVER_COLOR = 0xFF3A3A3A;
    private static final int SELECTED_COLOR = 0xFF4A4A4A;
    
    /**
     * Gets the scale adjustment factor to normalize all sizing to GUI size "Large" (scale 3.0).
     * This matches the appearance of "Large" size across different actual scale levels.
     * @return The scale adjustment factor (targetScale / actualScale)
     */
    private double getScaleAdjustment() {
        // Ratio that makes every scaled size look as it does at GUI scale 3. At scale 2 it is 1.5,
        // so a 20 px row becomes 30 px, which is 60 physical pixels either way.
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
        // The cast truncates toward zero. For example, 4 at scale 4 gives 3, and 20 at scale 6
        // gives 10.
        return (int) (value * getScaleAdjustment());
    }
    
    public ParentRegionDropdown(RegionMapScreen parent, int x, int y, int width, int height) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        
        // Create the main button
        this.button = class_4185.method_46430(
            class_2561.method_43470("Parent: None"),
            btn -> toggle()
        ).method_46434(x, y, width, height).method_46431();
    }
    
    /**
     * Sets the X position of the dropdown button.
     * @param x The new X position
     */
    public void setX(int x) {
        this.x = x;
        this.button.method_46421(x);
    }
    
    /**
     * Sets the Y position of the dropdown button.
     * @param y The new Y position
     */
    public void setY(int y) {
        this.y = y;
        this.button.method_46419(y);
    }
    
    /**
     * Gets the X position of the dropdown button.
     * @return The X position
     */
    public int getX() {
        return x;
    }
    
    /**
     * Gets the Y position of the dropdown button.
     * @return The Y position
     */
    public int getY() {
        return y;
    }
    
    /**
     * Gets the width of the dropdown button.
     * @return The width
     */
    public int getWidth() {
        return width;
    }
    
    /**
     * Gets the height of the dropdown button.
     * @return The height
     */
    public int getHeight() {
        return height;
    }
    
    /**
     * Checks if the dropdown is visible.
     * @return True if visible, false otherwise
     */
    public boolean isVisible() {
        return visible;
    }
    
    /**
     * Sets the visibility of the dropdown.
     * @param visible True if the dropdown should be visible, false otherwise
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        // This flag hides the button itself. Hiding also closes the list, so a hidden dropdown
        // cannot keep an open list that reacts to clicks or scrolling.
        this.button.field_22764 = visible;
        if (!visible) {
            this.isOpen = false;
        }
    }
    
    /**
     * Checks if the dropdown list is currently open.
     * @return True if open, false otherwise
     */
    public boolean isOpen() {
        return isOpen;
    }
    
    /**
     * Opens the dropdown list.
     */
    public void open() {
        // Opening has no effect while hidden. Each open starts again at the top of the list.
        if (visible) {
            this.isOpen = true;
            this.scrollOffset = 0;
        }
    }
    
    /**
     * Closes the dropdown list.
     */
    public void close() {
        this.isOpen = false;
        this.scrollOffset = 0;
    }
    
    /**
     * Toggles the dropdown list open/closed.
     */
    public void toggle() {
        if (isOpen) {
            close();
        } else {
            open();
        }
    }
    
    /**
     * Sets the callback to run when the selection changes.
     * @param callback The callback to run
     */
    public void setOnSelectionChanged(Runnable callback) {
        this.onSelectionChanged = callback;
    }
    
    /**
     * Sets the list of available parent region IDs.
     * @param parentIds List of region IDs that can be parents
     */
    public void setAvailableParents(List<String> parentIds) {
        // The list is copied, so later changes to the caller's list do not show here. Scroll
        // resets because the old offset may exceed the length of the new list.
        this.availableParentIds = new ArrayList<>(parentIds);
        this.scrollOffset = 0;
    }
    
    /**
     * Sets the currently selected parent region ID.
     * @param parentId The parent region ID, or null for "None"
     */
    public void setSelectedParentId(String parentId) {
        this.selectedParentId = parentId;
        // The label is computed now. A later rename of the region does not show until the id is
        // set again or picked from the list.
        updateButtonText();
    }
    
    /**
     * Gets the currently selected parent region ID.
     * @return The parent region ID, or null for "None"
     */
    public String getSelectedParentId() {
        return selectedParentId;
    }
    
    /**
     * Updates the button text to show the selected parent.
     */
    private void updateButtonText() {
        String displayText = "Parent: ";
        if (selectedParentId == null) {
            displayText += "None";
        } else {
            // The name is looked up in the client's current region map. A missing region, or one
            // with a null or empty name, falls back to the raw id.
            Map<String, Region> regionMap = ArdaRegionsClient.getRegionManager().getRegionsMap();
            Region region = regionMap.get(selectedParentId);
            if (region != null && region.getName() != null && !region.getName().isEmpty()) {
                displayText += region.getName();
            } else {
                displayText += selectedParentId;
            }
        }
        this.button.method_25355(class_2561.method_43470(displayText));
    }
    
    /**
     * Gets the total height of the dropdown list (when open).
     * @return The height in pixels
     */
    public int getDropdownHeight() {
        // A closed list reports 0, which makes the list hit area empty in mouseClicked and
        // mouseScrolled. For example, 8 items at scale 3 give 160, capped to 120, so 6 rows show.
        if (!isOpen) {
            return 0;
        }
        int itemCount = availableParentIds.size();
        int scaledItemHeight = scaleToSize3(ITEM_HEIGHT);
        int totalHeight = itemCount * scaledItemHeight;
        int scaledMaxHeight = scaleToSize3(MAX_DROPDOWN_HEIGHT);
        return Math.min(totalHeight, scaledMaxHeight);
    }
    
    /**
     * Renders the dropdown button only (the list is rendered separately to appear on top).
     * @param context The draw context
     * @param mouseX The mouse X position
     * @param mouseY The mouse Y position
     * @param delta The time delta for partial ticks
     */
    public void renderButton(class_332 context, int mouseX, int mouseY, float delta) {
        if (!visible) {
            return;
        }
        
        // Render the main button
        this.button.method_25394(context, mouseX, mouseY, delta);
    }
    
    /**
     * Renders the dropdown list (to be called separately to appear on top).
     * @param context The draw context
     * @param mouseX The mouse X position
     * @param mouseY The mouse Y position
     * @param delta The time delta for partial ticks
     */
    public void renderDropdownList(class_332 context, int mouseX, int mouseY, float delta) {
        // An open but empty list draws nothing, not even its border.
        if (!isOpen || !visible || availableParentIds.isEmpty()) {
            return;
        }
        
        int scaledItemHeight = scaleToSize3(ITEM_HEIGHT);
        
        int dropdownX = x;
        int dropdownY = y + height;
        int dropdownWidth = width;
        int dropdownHeight = getDropdownHeight();
        
        // Calculate visible items based on scroll offset
        int firstVisibleIndex = scrollOffset / scaledItemHeight;
        int lastVisibleIndex = Math.min(
            firstVisibleIndex + (dropdownHeight / scaledItemHeight) + 1,
            availableParentIds.size()
        );
        
        // Draw background
        context.method_25294(dropdownX, dropdownY, dropdownX + dropdownWidth, dropdownY + dropdownHeight, DROPDOWN_BACKGROUND);
        
        // Draw border
        context.method_25294(dropdownX, dropdownY, dropdownX + dropdownWidth, dropdownY + 1, DROPDOWN_BORDER); // Top
        context.method_25294(dropdownX, dropdownY + dropdownHeight - 1, dropdownX + dropdownWidth, dropdownY + dropdownHeight, DROPDOWN_BORDER); // Bottom
        context.method_25294(dropdownX, dropdownY, dropdownX + 1, dropdownY + dropdownHeight, DROPDOWN_BORDER); // Left
        context.method_25294(dropdownX + dropdownWidth - 1, dropdownY, dropdownX + dropdownWidth, dropdownY + dropdownHeight, DROPDOWN_BORDER); // Right
        
        // Render visible items
        class_327 textRenderer = parent.getTextRenderer();
        int padding = scaleToSize3(4);
        for (int i = firstVisibleIndex; i < lastVisibleIndex && i < availableParentIds.size(); i++) {
            String parentId = availableParentIds.get(i);
            int itemY = dropdownY + (i * scaledItemHeight) - scrollOffset;
            
            // Only render if within visible bounds
            if (itemY + scaledItemHeight <= dropdownY || itemY >= dropdownY + dropdownHeight) {
                continue;
            }
            
            // Check if hovered
            boolean isHovered = mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                               mouseY >= itemY && mouseY < itemY + scaledItemHeight;
            
            // Check if selected
            boolean isSelected = (parentId == null && selectedParentId == null) ||
                               (parentId != null && parentId.equals(selectedParentId));
            
            // Draw item background
            int bgColor = isSelected ? SELECTED_COLOR : (isHovered ? HOVER_COLOR : DROPDOWN_BACKGROUND);
            context.method_25294(dropdownX, itemY, dropdownX + dropdownWidth, itemY + scaledItemHeight, bgColor);
            
            // Get display text
            String displayText;
            if (parentId == null) {
                displayText = "None";
            } else {
                Map<String, Region> regionMap = ArdaRegionsClient.getRegionManager().getRegionsMap();
                Region region = regionMap.get(parentId);
                if (region != null && region.getName() != null && !region.getName().isEmpty()) {
                    displayText = region.getName();
                } else {
                    displayText = parentId;
                }
            }
            
            // Draw text
            int textColor = 0xFFFFFFFF;
            context.method_27535(textRenderer, class_2561.method_43470(displayText), dropdownX + padding,
                           itemY + (scaledItemHeight - textRenderer.field_2000) / 2, textColor);
        }
    }
    
    /**
     * Handles mouse click events.
     * @param mouseX The mouse X position
     * @param mouseY The mouse Y position
     * @param button The mouse button (0 = left, 1 = right, etc.)
     * @return True if the click was handled, false otherwise
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) {
            return false;
        }
        
        // Check if main button was clicked
        if (this.button.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        
        // If dropdown is open, check if clicked on list
        if (isOpen) {
            int dropdownX = x;
            int dropdownY = y + height;
            int dropdownWidth = width;
            int dropdownHeight = getDropdownHeight();
            
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                mouseY >= dropdownY && mouseY < dropdownY + dropdownHeight) {
                // Clicked on dropdown list
                int scaledItemHeight = scaleToSize3(ITEM_HEIGHT);
                int relativeY = (int)(mouseY - dropdownY);
                // For example, a click 25 px below the list top with scrollOffset 30 and 20 px
                // rows gives (25 + 30) / 20 = item 2.
                int itemIndex = (relativeY + scrollOffset) / scaledItemHeight;
                
                if (itemIndex >= 0 && itemIndex < availableParentIds.size()) {
                    String clickedParentId = availableParentIds.get(itemIndex);
                    // The label is updated and the list closed before the callback runs. The
                    // callback therefore sees the new id and a closed dropdown.
                    selectedParentId = clickedParentId;
                    updateButtonText();
                    close();
                    
                    // Trigger callback
                    if (onSelectionChanged != null) {
                        onSelectionChanged.run();
                    }
                    
                    return true;
                }
            } else {
                // Clicked outside dropdown - close it
                close();
                return false;
            }
        }
        
        // This is also reached for a click inside the list area that maps past the last item. The
        // list stays open in that case.
        return false;
    }
    
    /**
     * Handles mouse scroll events (for scrolling the dropdown list).
     * @param mouseX The mouse X position
     * @param mouseY The mouse Y position
     * @param horizontalAmount The horizontal scroll amount
     * @param verticalAmount The vertical scroll amount
     * @return True if the scroll was handled, false otherwise
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!isOpen || !visible) {
            return false;
        }
        
        int dropdownX = x;
        int dropdownY = y + height;
        int dropdownWidth = width;
        int dropdownHeight = getDropdownHeight();
        
        if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
            mouseY >= dropdownY && mouseY < dropdownY + dropdownHeight) {
            int scaledItemHeight = scaleToSize3(ITEM_HEIGHT);
            int totalHeight = availableParentIds.size() * scaledItemHeight;
            // For example, 8 rows of 20 px in a 120 px list allow scrolling up to 40 px. A list
            // that fits gives 0.
            int maxScroll = Math.max(0, totalHeight - dropdownHeight);
            
            // One wheel notch moves one row. A positive amount (wheel up) moves toward the top.
            scrollOffset -= (int)(verticalAmount * scaledItemHeight);
            // The offset stays within 0..maxScroll, so the first visible index cannot pass the end
            // of the list.
            scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
            return true;
        }
        
        return false;
    }
}
