// Stand-in for Minecraft's CommandRegistryAccess (class_7157): not the real interface; it has no members here.
package net.minecraft;

public interface class_7157 {
}
