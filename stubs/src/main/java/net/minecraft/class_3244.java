// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): not the real class; only the members this mod calls.
package net.minecraft;

public class class_3244 {
    /** player */
    public class_3222 field_14140;

    public class_3244(class_3222 player) {
        this.field_14140 = player;
    }
}
