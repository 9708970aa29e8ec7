package mc.ardacraft.ardaregions.network;

import java.util.List;

import mc.ardacraft.ardaregions.data.Polygon;

import net.minecraft.class_2540;

/**
 * Client to server: new contents for an existing region. parentId is null for top-level and
 * discoverable null for "leave as stored"; both travel as a presence boolean then the value.
 * Layout: id, name, nullable parentId, description, polygons, nullable discoverable, minY, maxY.
 */
public record UpdateRegionPayload(String id, String name, String parentId, String description, List<Polygon> polygons,
                                  Boolean discoverable, int minY, int maxY)
{
    public static void write(class_2540 buf, UpdateRegionPayload payload)
    {
        buf.method_10814(payload.id);
        buf.method_10814(payload.name);
        PayloadCodec.writeNullableString(buf, payload.parentId);
        buf.method_10814(payload.description);
        PayloadCodec.writePolygons(buf, payload.polygons);
        buf.writeBoolean(payload.discoverable != null);
        if (payload.discoverable != null)
        {
            buf.writeBoolean(payload.discoverable);
        }
        buf.writeInt(payload.minY);
        buf.writeInt(payload.maxY);
    }

    public static UpdateRegionPayload read(class_2540 buf)
    {
        String id = buf.method_19772();
        String name = buf.method_19772();
        String parentId = PayloadCodec.readNullableString(buf);
        String description = buf.method_19772();
        List<Polygon> polygons = PayloadCodec.readPolygons(buf);
        Boolean discoverable = buf.readBoolean() ? buf.readBoolean() : null;
        int minY = buf.readInt();
        int maxY = buf.readInt();

        return new UpdateRegionPayload(id, name, parentId, description, polygons, discoverable, minY, maxY);
    }
}
