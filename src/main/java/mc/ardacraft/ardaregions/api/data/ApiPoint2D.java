package mc.ardacraft.ardaregions.api.data;

/**
 * A polygon vertex on the XZ plane.
 */
public class ApiPoint2D {
    private final double x;
    private final double z;

    public ApiPoint2D(double x, double z) {
        this.x = x;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
    }
}
