package mc.ardacraft.ardaregions.network;

import java.util.HashSet;
import java.util.Set;

import mc.ardacraft.ardaregions.util.TileCoord;

import net.minecraft.class_2540;

/**
 * Client to server: send the tiles of this inclusive tile range at one zoom, except those the
 * client already has. Layout: minTileX, maxTileX, minTileZ, maxTileZ, zoom, int count of existing
 * tiles with x, z, zoom ints each (12 bytes a tile), then priority.
 */
public record RequestTilePacket(int minTileX, int maxTileX, int minTileZ, int maxTileZ, int zoom,
                                Set<TileCoord> existingTiles, boolean priority)
{
    public static void write(class_2540 buf, RequestTilePacket packet)
    {
        buf.writeInt(packet.minTileX);
        buf.writeInt(packet.maxTileX);
        buf.writeInt(packet.minTileZ);
        buf.writeInt(packet.maxTileZ);
        buf.writeInt(packet.zoom);
        buf.writeInt(packet.existingTiles.size());
        for (TileCoord coord : packet.existingTiles)
        {
            buf.writeInt(coord.x());
            buf.writeInt(coord.z());
            buf.writeInt(coord.zoom());
        }
        buf.writeBoolean(packet.priority);
    }

    public static RequestTilePacket read(class_2540 buf)
    {
        int minTileX = buf.readInt();
        int maxTileX = buf.readInt();
        int minTileZ = buf.readInt();
        int maxTileZ = buf.readInt();
        int zoom = buf.readInt();
        int count = buf.readInt();
        Set<TileCoord> existingTiles = new HashSet<>();
        for (int i = 0; i < count; i++)
        {
            int x = buf.readInt();
            int z = buf.readInt();
            int tileZoom = buf.readInt();
            existingTiles.add(new TileCoord(x, z, tileZoom));
        }
        boolean priority = buf.readBoolean();

        return new RequestTilePacket(minTileX, maxTileX, minTileZ, maxTileZ, zoom, existingTiles, priority);
    }
}
