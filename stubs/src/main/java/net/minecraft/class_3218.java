// Stand-in for Minecraft's ServerWorld (class_3218): not the real class; the server's one world, with no members here.
package net.minecraft;

public class class_3218 {
}
