// Stand-in for Minecraft's TextFieldWidget (class_342): not the real class; focus, typing, cursor keys, max length, editable flag and change listener.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 field_2105;
    private String field_2092 = "";
    private int field_2108 = 32;
    private int field_2107;
    private boolean field_2094 = true;
    private int field_2103;
    /** The cursor (the game's selectionStart; no selection is kept here). */
    private int field_2102;
    private Consumer<String> field_2088;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.field_2105 = textRenderer;
    }

    /** setChangedListener */
    public void method_1863(Consumer<String> changedListener) {
        this.field_2088 = changedListener;
    }

    /** tick: advances the cursor blink. */
    public void method_1865() {
        field_2107++;
    }

    /** setText: cut to the max length, cursor to the end, listener told. */
    public void method_1852(String text) {
        this.field_2092 = text.length() > field_2108 ? text.substring(0, field_2108) : text;
        method_1883(this.field_2092.length());
        method_1874(text);
    }

    /** getText */
    public String method_1882() {
        return field_2092;
    }

    /** write: inserts at the cursor, as much as the max length allows. */
    public void method_1867(String text) {
        StringBuilder allowed = new StringBuilder();
        text.chars().filter(c -> isValidChar((char) c)).forEach(c -> allowed.append((char) c));
        String insert = allowed.substring(0, Math.min(allowed.length(), Math.max(0, field_2108 - field_2092.length())));
        field_2092 = new StringBuilder(field_2092).insert(field_2102, insert).toString();
        method_1883(field_2102 + insert.length());
        method_1874(field_2092);
    }

    /** eraseCharacters: offset -1 is backspace, +1 is delete. */
    private void method_1878(int offset) {
        int target = Math.max(0, Math.min(field_2092.length(), field_2102 + offset));
        int start = Math.min(target, field_2102);
        int end = Math.max(target, field_2102);
        if (start != end) {
            field_2092 = new StringBuilder(field_2092).delete(start, end).toString();
            method_1883(start);
            method_1874(field_2092);
        }
    }

    /** onChanged */
    private void method_1874(String newText) {
        if (field_2088 != null) {
            field_2088.accept(newText);
        }
    }

    /** setCursor */
    public void method_1883(int cursor) {
        field_2102 = Math.max(0, Math.min(field_2092.length(), cursor));
        // Keep the cursor inside the visible part of the text.
        field_2103 = Math.min(field_2103, field_2102);
        while (field_2105.method_1727(field_2092.substring(field_2103, field_2102)) > method_1859()) {
            field_2103++;
        }
    }

    /** setMaxLength */
    public void method_1880(int maxLength) {
        this.field_2108 = maxLength;
        if (field_2092.length() > maxLength) {
            field_2092 = field_2092.substring(0, maxLength);
            method_1883(field_2102);
            method_1874(field_2092);
        }
    }

    /** setEditable */
    public void method_1888(boolean editable) {
        this.field_2094 = editable;
    }

    /** setVisible: the ClickableWidget visible flag. */
    public void method_1862(boolean visible) {
        this.field_22764 = visible;
    }

    /** isActive: visible, focused and editable. */
    public boolean method_20315() {
        return field_22764 && method_25370() && field_2094;
    }

    /** getInnerWidth */
    public int method_1859() {
        return field_22758 - 8;
    }

    @Override
    public void method_25365(boolean focused) {
        super.method_25365(focused);
        if (focused) {
            field_2107 = 0;
        }
    }

    /** Backspace 259, delete 261, right 262, left 263, home 268, end 269; other keys are not handled. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_20315()) {
            return false;
        }
        switch (keyCode) {
            case 259 -> method_1878(-1);
            case 261 -> method_1878(1);
            case 262 -> method_1883(field_2102 + 1);
            case 263 -> method_1883(field_2102 - 1);
            case 268 -> method_1883(0);
            case 269 -> method_1883(field_2092.length());
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_20315() || !isValidChar(chr)) {
            return false;
        }
        method_1867(Character.toString(chr));
        return true;
    }

    /** A click inside focuses the field and puts the cursor there; a click outside unfocuses it. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22764) {
            return false;
        }
        int x = method_46426();
        int y = method_46427();
        boolean inside = mouseX >= x && mouseX < x + field_22758 && mouseY >= y && mouseY < y + field_22759;
        method_25365(inside);
        if (inside && button == 0) {
            String shown = field_2105.method_1714(field_2092.substring(field_2103), method_1859());
            method_1883(field_2103 + field_2105.method_1714(shown, (int) Math.floor(mouseX) - x - 4).length());
            return true;
        }
        return false;
    }

    /** Black box with a grey (white when focused) frame, the visible text and a blinking cursor. */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        context.method_25294(x - 1, y - 1, x + field_22758 + 1, y + field_22759 + 1, method_25370() ? -1 : -6250336);
        context.method_25294(x, y, x + field_22758, y + field_22759, -16777216);
        int color = field_2094 ? 14737632 : 7368816;
        String shown = field_2105.method_1714(field_2092.substring(field_2103), method_1859());
        int textX = x + 4;
        int textY = y + (field_22759 - 8) / 2;
        int cursorX = textX + field_2105.method_1727(shown.substring(0, Math.min(shown.length(), field_2102 - field_2103)));
        context.method_27535(field_2105, class_2561.method_43470(shown), textX, textY, color);
        if (method_25370() && field_2107 / 6 % 2 == 0) {
            if (field_2102 < field_2092.length() || field_2092.length() >= field_2108) {
                context.method_25294(cursorX, textY - 1, cursorX + 1, textY + 1 + 9, -3092272);
            } else {
                context.method_27535(field_2105, class_2561.method_43470("_"), cursorX, textY, color);
            }
        }
    }

    /** SharedConstants.isValidChar */
    private static boolean isValidChar(char chr) {
        return chr != '§' && chr >= ' ' && chr != 127;
    }
}
