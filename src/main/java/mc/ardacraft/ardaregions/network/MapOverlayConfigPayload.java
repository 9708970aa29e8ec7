/*
 * Carries a map overlay image path, a world size and world X/Z values; write and read move them
 * through a class_2540 buffer in the same field order.
 */
package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

public record MapOverlayConfigPayload(String imagePath, int worldSize, double worldX, double worldZ)
{
    public static void write(class_2540 buf, MapOverlayConfigPayload payload)
    {
        // A null imagePath is replaced by an empty string before method_10814 is called, so it is
        // never handed null.
        buf.method_10814(payload.imagePath != null ? payload.imagePath : "");
        buf.writeInt(payload.worldSize);
        buf.writeDouble(payload.worldX);
        buf.writeDouble(payload.worldZ);
    }

    public static MapOverlayConfigPayload read(class_2540 buf)
    {
        String imagePath = buf.method_19772();
        int worldSize = buf.readInt();
        double worldX = buf.readDouble();
        double worldZ = buf.readDouble();

        return new MapOverlayConfigPayload(imagePath, worldSize, worldX, worldZ);
    }
}
