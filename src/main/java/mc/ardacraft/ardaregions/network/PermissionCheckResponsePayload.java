/*
 * Writes a boolean answer and an int request number to the buffer, and reads them back in that
 * same order.
 */
package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

/**
 * Server to client: the answer to the PermissionCheckPayload with the same requestId.
 */
public record PermissionCheckResponsePayload(boolean allowed, int requestId)
{
    public static void write(class_2540 buf, PermissionCheckResponsePayload payload)
    {
        buf.writeBoolean(payload.allowed);
        buf.writeInt(payload.requestId);
    }

    public static PermissionCheckResponsePayload read(class_2540 buf)
    {
        // Fields must be read in the order write puts them, boolean before int, or both values
        // come out wrong.
        boolean allowed = buf.readBoolean();
        int requestId = buf.readInt();
        return new PermissionCheckResponsePayload(allowed, requestId);
    }
}
