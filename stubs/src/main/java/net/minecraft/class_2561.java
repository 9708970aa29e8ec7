// Stand-in for Minecraft's Text (class_2561): not the real interface; only the members this mod calls.
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message {
    /** Text.literal */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }
}
