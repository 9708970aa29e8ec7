// Stand-in for Minecraft's EntryListWidget (class_350): not the real class; entries in rows of itemHeight, scrolling, and clicks routed to the entry under the mouse.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps entries in rows of a fixed height, scrolls them and sends a click to the entry under the
 * mouse, much as the game's list widget does, but it has no header, selected entry or scrollbar,
 * so row tops and the maximum scroll leave out the header height the game adds.
 */
public abstract class class_350<E extends class_350.class_351<E>> extends class_362 implements class_4068, class_6379 {
    /** client */
    protected final class_310 field_22740;
    /** itemHeight */
    protected final int field_22741;
    private final List<E> field_22739 = new ArrayList<>();
    /** width */
    protected int field_22742;
    /** height */
    protected int field_22743;
    /** top */
    protected int field_19085;
    /** bottom */
    protected int field_19086;
    /** right */
    protected int field_19087;
    /** left */
    protected int field_19088;
    private double field_22749;

    public class_350(class_310 client, int width, int height, int top, int bottom, int itemHeight) {
        this.field_22740 = client;
        this.field_22742 = width;
        this.field_22743 = height;
        this.field_19085 = top;
        this.field_19086 = bottom;
        this.field_22741 = itemHeight;
        this.field_19088 = 0;
        this.field_19087 = width;
    }

    /** children */
    @Override
    public final List<E> method_25396() {
        return field_22739;
    }

    /** getFocused, typed as the entry (the game's covariant getFocused). */
    @SuppressWarnings("unchecked")
    @Nullable
    public E method_25336() {
        return (E) super.method_25399();
    }

    /** clearEntries */
    protected void method_25339() {
        field_22739.clear();
    }

    /** addEntry: returns its index. */
    protected int method_25321(E entry) {
        field_22739.add(entry);
        entry.field_22752 = this;
        return field_22739.size() - 1;
    }

    /** setLeftPos */
    public void method_25333(int left) {
        this.field_19088 = left;
        this.field_19087 = left + field_22742;
    }

    /** getRowWidth */
    public int method_25322() {
        return 220;
    }

    /** getRowLeft */
    public int method_25342() {
        return field_19088 + field_22742 / 2 - method_25322() / 2 + 2;
    }

    /** getRowTop */
    protected int method_25337(int index) {
        return field_19085 + 4 - (int) method_25341() + index * field_22741;
    }

    /** getScrollAmount */
    public double method_25341() {
        return field_22749;
    }

    /** setScrollAmount: kept within 0 .. getMaxScroll. */
    public void method_25307(double amount) {
        field_22749 = Math.max(0, Math.min(amount, method_25331()));
    }

    /** getMaxScroll */
    public int method_25331() {
        return Math.max(0, field_22739.size() * field_22741 - (field_19086 - field_19085 - 4));
    }

    /** getScrollbarPositionX */
    protected int method_25329() {
        return field_22742 / 2 + 124;
    }

    /** getEntryAtPosition */
    @Nullable
    protected final E method_25308(double x, double y) {
        int half = method_25322() / 2;
        int center = field_19088 + field_22742 / 2;
        int offset = (int) Math.floor(y - field_19085) + (int) method_25341() - 4;
        int index = offset / field_22741;
        return x < method_25329() && x >= center - half && x <= center + half && index >= 0 && offset >= 0
                && index < field_22739.size() ? field_22739.get(index) : null;
    }

    /** isMouseOver */
    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return mouseY >= field_19085 && mouseY <= field_19086 && mouseX >= field_19088 && mouseX <= field_19087;
    }

    /** mouseClicked: the entry under the mouse gets the click and the focus; a left click on no entry is still taken. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!method_25405(mouseX, mouseY)) {
            return false;
        }
        E entry = method_25308(mouseX, mouseY);
        if (entry != null) {
            if (entry.method_25402(mouseX, mouseY, button)) {
                E focused = method_25336();
                if (focused != entry && focused instanceof class_4069 parent) {
                    parent.method_25395(null);
                }
                method_25395(entry);
                method_25398(true);
                return true;
            }
            // When the entry under the mouse declines the click, this returns false, where the
            // game's list returns whether its scrollbar is being dragged.
            return false;
        }
        return button == 0;
    }

    /** mouseScrolled: half a row per unit of amount. */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        method_25307(method_25341() - amount * field_22741 / 2.0);
        return true;
    }

    /** renderBackground */
    protected void method_25325(class_332 context) {
    }

    /** render: background, then the visible rows clipped to the list. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws only the entries, clipped to the list; the game's list also draws a scrollbar and
        // the highlight of the selected entry, and neither ever appears here.
        method_25325(context);
        context.method_44379(field_19088, field_19085, field_19087, field_19086);
        for (int i = 0; i < field_22739.size(); i++) {
            int top = method_25337(i);
            if (top + field_22741 >= field_19085 && top <= field_19086) {
                E entry = field_22739.get(i);
                entry.method_25343(context, i, top, method_25342(), method_25322() - 4, field_22741 - 4, mouseX, mouseY,
                        Objects.equals(method_25308(mouseX, mouseY), entry), delta);
            }
        }
        context.method_44380();
    }

    /** Entry */
    public abstract static class class_351<E extends class_351<E>> implements class_364 {
        /** parentList */
        class_350<E> field_22752;

        /** render */
        public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                                          int mouseX, int mouseY, boolean hovered, float tickDelta);

        @Override
        public void method_25365(boolean focused) {
        }

        @Override
        public boolean method_25370() {
            return field_22752.method_25336() == this;
        }

        @Override
        public boolean method_25405(double mouseX, double mouseY) {
            return Objects.equals(field_22752.method_25308(mouseX, mouseY), this);
        }
    }
}
