package mc.ardacraft.ardaregions.data;

/**
 * A point on the XZ plane. The fields are public and read directly; height lives on the polygon.
 */
public class Point2D {
    public double x;
    public double z;

    public Point2D(double x, double z) {
        this.x = x;
        this.z = z;
    }
}
