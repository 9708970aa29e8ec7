// Stand-in for Minecraft's World (class_1937): not the real class; the overworld key and the particle hook.
package net.minecraft;

public abstract class class_1937 {
    /** OVERWORLD */
    public static final class_5321<class_1937> field_25179 =
            new class_5321<>(new class_2960("minecraft", "dimension"), new class_2960("minecraft", "overworld"));

    /** getRegistryKey: this stand-in has only the overworld. */
    public class_5321<class_1937> method_27983() {
        return field_25179;
    }

    /** addParticle: nothing on a plain world; the client world shows it. */
    public void method_8406(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
    }
}
