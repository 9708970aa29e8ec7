// Stand-in for Minecraft's ClientWorld (class_638): not the real class; keeps the live particles the game would show.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_638 extends class_1937 {
    /** Stand-in only: the live particles, oldest first. */
    public final List<Particle> particles = new CopyOnWriteArrayList<>();

    /**
     * addParticle: as in the game with particles set to "All", a particle more than 32 blocks from
     * the camera (the player) is not spawned.
     */
    @Override
    public void method_8406(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
        class_746 camera = class_310.method_1551().field_1724;
        if (camera != null) {
            double dx = x - camera.method_23317();
            double dy = y - camera.method_23318();
            double dz = z - camera.method_23321();
            if (dx * dx + dy * dy + dz * dz > 1024.0) {
                return;
            }
        }
        particles.add(new Particle(parameters, x, y, z, velocityX, velocityY, velocityZ));
    }

    /** Stand-in only (the game's particle manager tick): particles move, slow down, age and die after 60 ticks. */
    public void tickParticles() {
        for (Particle particle : particles) {
            if (particle.age++ < Particle.MAX_AGE) {
                particle.x += particle.velocityX;
                particle.y += particle.velocityY;
                particle.z += particle.velocityZ;
                particle.velocityX *= 0.91;
                particle.velocityY *= 0.91;
                particle.velocityZ *= 0.91;
            }
        }
        particles.removeIf(particle -> particle.age > Particle.MAX_AGE);
    }

    /** Stand-in only: one live particle. */
    public static final class Particle {
        public static final int MAX_AGE = 60;
        public final class_2394 effect;
        public double x;
        public double y;
        public double z;
        public double velocityX;
        public double velocityY;
        public double velocityZ;
        /** Ticks lived. */
        public int age;

        Particle(class_2394 effect, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
            this.effect = effect;
            this.x = x;
            this.y = y;
            this.z = z;
            this.velocityX = velocityX;
            this.velocityY = velocityY;
            this.velocityZ = velocityZ;
        }
    }
}
