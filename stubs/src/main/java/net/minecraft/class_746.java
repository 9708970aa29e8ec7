// Stand-in for Minecraft's ClientPlayerEntity (class_746): not the real class; the client's player with a position in the client world.
package net.minecraft;

public class class_746 extends class_1657 {
    private double x;
    private double y;
    private double z;

    public class_746(double x, double y, double z) {
        setPos(x, y, z);
    }

    /** Stand-in only: moves the player (the launcher's "move"). */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX */
    public double method_23317() {
        return x;
    }

    /** getY */
    public double method_23318() {
        return y;
    }

    /** getZ */
    public double method_23321() {
        return z;
    }

    /** getBlockY */
    public int method_31478() {
        return (int) Math.floor(y);
    }

    /** getBlockPos */
    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** getWorld: the client's world, where the client's player always is. */
    public class_1937 method_37908() {
        return class_310.method_1551().field_1687;
    }
}
