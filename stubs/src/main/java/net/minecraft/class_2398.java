// Stand-in for Minecraft's ParticleTypes (class_2398): not the real class; only the particle types this mod uses.
package net.minecraft;

public class class_2398 {
    /** END_ROD */
    public static final class_2400 field_11207 = new class_2400("minecraft:end_rod");
}
