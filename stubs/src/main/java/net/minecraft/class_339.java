// Stand-in for Minecraft's ClickableWidget (class_339): not the real class; bounds, message, visible/active flags, focus and clicks.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_6379 {
    /** width */
    protected int field_22758;
    /** height */
    protected int field_22759;
    private int field_22760;
    private int field_22761;
    private class_2561 field_22754;
    /** hovered: set on each render */
    protected boolean field_22762;
    /** active */
    public boolean field_22763 = true;
    /** visible */
    public boolean field_22764 = true;
    private boolean field_22756;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.field_22760 = x;
        this.field_22761 = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.field_22754 = message;
    }

    /** render: nothing while invisible. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764) {
            field_22762 = mouseX >= getX() && mouseY >= getY() && mouseX < getX() + field_22758 && mouseY < getY() + field_22759;
            method_48579(context, mouseX, mouseY, delta);
        }
    }

    /** renderButton */
    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    /** mouseClicked: a left click inside a visible, active widget runs onClick. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (field_22763 && field_22764 && button == 0 && method_25361(mouseX, mouseY)) {
            // The game plays the button click sound before calling onClick; this stub plays no
            // sound.
            method_25348(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** clicked */
    protected boolean method_25361(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= getX() && mouseY >= getY() && mouseX < getX() + field_22758 && mouseY < getY() + field_22759;
    }

    /** onClick */
    public void method_25348(double mouseX, double mouseY) {
    }

    /** isMouseOver */
    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return method_25361(mouseX, mouseY);
    }

    /** getMessage */
    public class_2561 method_25369() {
        return field_22754;
    }

    /** setMessage */
    public void method_25355(class_2561 message) {
        this.field_22754 = message;
    }

    @Override
    public void method_25365(boolean focused) {
        this.field_22756 = focused;
    }

    @Override
    public boolean method_25370() {
        return field_22756;
    }

    /** setX */
    public void method_46421(int x) {
        this.field_22760 = x;
    }

    /** setY */
    public void method_46419(int y) {
        this.field_22761 = y;
    }

    /** getX */
    public int method_46426() {
        return field_22760;
    }

    /** getY */
    public int method_46427() {
        return field_22761;
    }

    /** getWidth */
    public int method_25368() {
        return field_22758;
    }

    /** getHeight */
    public int method_25364() {
        return field_22759;
    }

    private int getX() {
        return method_46426();
    }

    private int getY() {
        return method_46427();
    }
}
