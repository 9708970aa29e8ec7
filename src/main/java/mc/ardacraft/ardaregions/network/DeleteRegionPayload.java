package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

/**
 * Client to server: delete the region with this id. The payload is the id string alone.
 */
public record DeleteRegionPayload(String id)
{
    public static void write(class_2540 buf, DeleteRegionPayload payload)
    {
        buf.method_10814(payload.id);
    }

    public static DeleteRegionPayload read(class_2540 buf)
    {
        return new DeleteRegionPayload(buf.method_19772());
    }
}
