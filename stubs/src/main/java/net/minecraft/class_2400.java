// Stand-in for Minecraft's DefaultParticleType (class_2400): not the real class; a particle type without parameters, named by its id.
package net.minecraft;

public class class_2400 implements class_2394 {
    private final String id;

    class_2400(String id) {
        this.id = id;
    }

    @Override
    public String method_10293() {
        return id;
    }
}
