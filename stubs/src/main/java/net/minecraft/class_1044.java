// Stand-in for Minecraft's AbstractTexture (class_1044): not the real class; a texture the texture manager holds and DrawContext draws.
package net.minecraft;

import java.awt.image.BufferedImage;

public abstract class class_1044 implements AutoCloseable {
    /** Stand-in for the uploaded GL texture: its pixels as ARGB, or null once released. */
    BufferedImage uploaded;

    /** Stand-in only: what drawing shows; null after the GL texture was released (destroyTexture). */
    BufferedImage image() {
        return uploaded;
    }

    @Override
    public void close() {
        uploaded = null;
    }
}
