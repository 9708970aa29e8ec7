// Stand-in for Minecraft's Screen (class_437): not the real class; init at the window's scaled size, ESC closing, and the input defaults of a parent element.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class class_437 extends class_362 implements class_4068 {
    private final List<class_364> field_22786 = new ArrayList<>();
    /** client */
    @Nullable
    protected class_310 field_22787;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;
    /** textRenderer */
    protected class_327 field_22793;
    private boolean initialized;

    protected class_437(class_2561 title) {
    }

    @Override
    public List<? extends class_364> method_25396() {
        return field_22786;
    }

    /** init(client, width, height): called by setScreen; the screen's own init runs the first time only. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        if (!initialized) {
            method_25426();
        }
        initialized = true;
    }

    /** init */
    protected void method_25426() {
    }

    /** clearChildren */
    protected void method_37067() {
        field_22786.clear();
    }

    /** tick */
    public void method_25393() {
    }

    /** render: this stand-in keeps no drawable children, so nothing to draw. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /** keyPressed: ESC closes the screen when shouldCloseOnEsc allows it. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /** close */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** removed: called when another screen (or none) replaces this one. */
    public void method_25432() {
    }

    /** shouldCloseOnEsc */
    public boolean method_25422() {
        return true;
    }
}
