// Stand-in for Minecraft's TextureManager (class_1060): not the real class; maps identifiers to textures as 1.20.1 does.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    /** registerTexture: a different texture already under the id is closed. */
    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /**
     * destroyTexture, as in 1.20.1: releases the GL texture only. The entry stays registered and
     * its NativeImage is not closed; registering another texture under the id closes it.
     */
    public void method_4615(class_2960 id) {
        class_1044 texture = textures.get(id);
        if (texture != null) {
            texture.uploaded = null;
        }
    }

    /** getTexture: null when nothing is registered under the id. */
    @Nullable
    public class_1044 method_4619(class_2960 id) {
        return textures.get(id);
    }
}
