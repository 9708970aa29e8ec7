/*
 * Carries one boolean flag: write puts it through writeBoolean on a class_2540 buffer and read
 * rebuilds the record from readBoolean.
 */
package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

public record TileAvailabilityPayload(boolean available)
{
    public static void write(class_2540 buf, TileAvailabilityPayload payload)
    {
        buf.writeBoolean(payload.available);
    }

    public static TileAvailabilityPayload read(class_2540 buf)
    {
        return new TileAvailabilityPayload(buf.readBoolean());
    }
}
