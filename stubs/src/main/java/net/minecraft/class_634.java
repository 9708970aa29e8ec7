// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): not the real class; it has no members here.
package net.minecraft;

public class class_634 {
}
