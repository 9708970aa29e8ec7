// Stand-in for Minecraft's ElementListWidget (class_4265): not the real class; a list whose entries are parent elements.
package net.minecraft;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Entries keep their own focused child and dragging flag as the game's do, but the game's keyboard
 * navigation members are absent from both the list and its entries.
 */
public abstract class class_4265<E extends class_4265.class_4266<E>> extends class_350<E> {
    public class_4265(class_310 client, int width, int height, int top, int bottom, int itemHeight) {
        super(client, width, height, top, bottom, itemHeight);
    }

    /** Entry */
    public abstract static class class_4266<E extends class_4266<E>> extends class_350.class_351<E> implements class_4069 {
        @Nullable
        private class_364 focused;
        private boolean dragging;

        /** selectableChildren */
        public abstract List<? extends class_6379> method_37025();

        @Override
        public boolean method_25397() {
            return dragging;
        }

        @Override
        public void method_25398(boolean dragging) {
            this.dragging = dragging;
        }

        @Nullable
        @Override
        public class_364 method_25399() {
            return focused;
        }

        @Override
        public void method_25395(@Nullable class_364 focused) {
            if (this.focused != null) {
                this.focused.method_25365(false);
            }
            if (focused != null) {
                focused.method_25365(true);
            }
            this.focused = focused;
        }
    }
}
