// Stand-in for Minecraft's ParticleEffect (class_2394): not the real interface.
package net.minecraft;

public interface class_2394 {
    /** asString: the particle type id, e.g. "minecraft:end_rod". */
    String method_10293();
}
