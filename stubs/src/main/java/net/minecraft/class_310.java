// Stand-in for Minecraft's MinecraftClient (class_310): not the real class; the player, world, current screen, task queue, texture manager and window.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_310 extends class_1255 {
    private static class_310 instance;

    /** player */
    @Nullable
    public class_746 field_1724;
    /** world */
    @Nullable
    public class_638 field_1687;
    /** currentScreen */
    @Nullable
    public class_437 field_1755;
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    private final class_1060 textureManager = new class_1060();
    private final class_1041 window = new class_1041();

    private class_310() {
        super("Client");
    }

    /** getInstance: the one client, made on first use. */
    public static synchronized class_310 method_1551() {
        if (instance == null) {
            instance = new class_310();
        }
        return instance;
    }

    /**
     * setScreen: the old screen is told it was removed, and the new one is initialised at the
     * window's scaled size. Null closes the current screen.
     */
    public void method_1507(@Nullable class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
    }

    /** getTextureManager */
    public class_1060 method_1531() {
        return textureManager;
    }

    /** getWindow */
    public class_1041 method_22683() {
        return window;
    }
}
