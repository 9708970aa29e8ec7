// Stand-in for Minecraft's MatrixStack (class_4587): not the real class; a stack of 2D transforms (Z is ignored on the flat GUI).
package net.minecraft;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

public class class_4587 {
    private final Deque<AffineTransform> stack = new ArrayDeque<>();

    public class_4587() {
        stack.add(new AffineTransform());
    }

    /** push */
    public void method_22903() {
        stack.addLast(new AffineTransform(stack.getLast()));
    }

    /** pop */
    public void method_22909() {
        stack.removeLast();
    }

    /** translate(float, float, float) */
    public void method_46416(float x, float y, float z) {
        stack.getLast().translate(x, y);
    }

    /** scale */
    public void method_22905(float x, float y, float z) {
        stack.getLast().scale(x, y);
    }

    /** Stand-in only: the current transform, for DrawContext. */
    AffineTransform transform() {
        return stack.getLast();
    }
}
