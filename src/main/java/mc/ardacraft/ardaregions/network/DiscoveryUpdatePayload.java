package mc.ardacraft.ardaregions.network;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_2540;

/**
 * Server to client: the player's whole set of discovered region ids (an empty set after a reset).
 * Layout: int count, then the ids.
 */
public record DiscoveryUpdatePayload(Set<String> discoveredRegions)
{
    public static void write(class_2540 buf, DiscoveryUpdatePayload payload)
    {
        buf.writeInt(payload.discoveredRegions.size());
        for (String regionId : payload.discoveredRegions)
        {
            buf.method_10814(regionId);
        }
    }

    public static DiscoveryUpdatePayload read(class_2540 buf)
    {
        int count = buf.readInt();
        Set<String> discoveredRegions = new HashSet<>();
        for (int i = 0; i < count; i++)
        {
            discoveredRegions.add(buf.method_19772());
        }
        return new DiscoveryUpdatePayload(discoveredRegions);
    }
}
