package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

/**
 * Client to server: does this player hold the permission node? The server answers with a
 * PermissionCheckResponsePayload carrying the same requestId.
 */
public record PermissionCheckPayload(String permission, int requestId)
{
    public static void write(class_2540 buf, PermissionCheckPayload payload)
    {
        buf.method_10814(payload.permission);
        buf.writeInt(payload.requestId);
    }

    public static PermissionCheckPayload read(class_2540 buf)
    {
        String permission = buf.method_19772();
        int requestId = buf.readInt();
        return new PermissionCheckPayload(permission, requestId);
    }
}
