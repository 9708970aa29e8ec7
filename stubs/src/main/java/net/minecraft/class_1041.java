// Stand-in for Minecraft's Window (class_1041): not the real class; a 1920x1080 window at GUI scale 3, so screens are 640x360.
package net.minecraft;

public final class class_1041 {
    private final int framebufferWidth = 1920;
    private final int framebufferHeight = 1080;
    private final double scaleFactor = 3.0;

    /** getScaleFactor */
    public double method_4495() {
        return scaleFactor;
    }

    /** getScaledWidth: the framebuffer width over the scale, rounded up. */
    public int method_4486() {
        return (int) Math.ceil(framebufferWidth / scaleFactor);
    }

    /** getScaledHeight */
    public int method_4502() {
        return (int) Math.ceil(framebufferHeight / scaleFactor);
    }
}
