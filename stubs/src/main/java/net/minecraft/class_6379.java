// Stand-in for Minecraft's Selectable (class_6379): not the real interface; a type only here (no narration).
package net.minecraft;

public interface class_6379 {
}
