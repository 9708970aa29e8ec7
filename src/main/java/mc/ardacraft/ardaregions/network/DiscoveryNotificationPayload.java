package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

/**
 * Client to server: the player entered a region it had not discovered. Layout: regionId string,
 * then the client's timestamp in milliseconds as a long.
 */
public record DiscoveryNotificationPayload(String regionId, long timestamp)
{
    public static void write(class_2540 buf, DiscoveryNotificationPayload payload)
    {
        buf.method_10814(payload.regionId);
        buf.writeLong(payload.timestamp);
    }

    public static DiscoveryNotificationPayload read(class_2540 buf)
    {
        String regionId = buf.method_19772();
        long timestamp = buf.readLong();
        return new DiscoveryNotificationPayload(regionId, timestamp);
    }
}
