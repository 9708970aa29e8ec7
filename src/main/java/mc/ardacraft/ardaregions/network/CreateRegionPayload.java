package mc.ardacraft.ardaregions.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_2540;

/**
 * Client to server: a new region. parentId is null for a top-level region and travels as null.
 * Layout: id, name, nullable parentId, description, polygons, minY, maxY, discoverable.
 */
public record CreateRegionPayload(String id, String name, String parentId, String description, List<Polygon> polygons,
                                  int minY, int maxY, boolean discoverable)
{
    public static void write(class_2540 buf, CreateRegionPayload payload)
    {
        buf.method_10814(payload.id);
        buf.method_10814(payload.name);
        PayloadCodec.writeNullableString(buf, payload.parentId);
        buf.method_10814(payload.description);
        PayloadCodec.writePolygons(buf, payload.polygons);
        buf.writeInt(payload.minY);
        buf.writeInt(payload.maxY);
        buf.writeBoolean(payload.discoverable);
    }

    public static CreateRegionPayload read(class_2540 buf)
    {
        String id = buf.method_19772();
        String name = buf.method_19772();
        String parentId = PayloadCodec.readNullableString(buf);
        String description = buf.method_19772();
        List<Polygon> polygons = PayloadCodec.readPolygons(buf);
        int minY = buf.readInt();
        int maxY = buf.readInt();
        boolean discoverable = buf.readBoolean();

        return new CreateRegionPayload(id, name, parentId, description, polygons, minY, maxY, discoverable);
    }

    /**
     * Builds the region the way the server's update handling does: description, discoverable, minY
     * and maxY go into metadata, every polygon takes the payload's Y bounds, and there are no
     * children yet.
     */
    public Region toRegion()
    {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("description", description);
        metadata.put("discoverable", discoverable);
        metadata.put("minY", minY);
        metadata.put("maxY", maxY);

        List<Polygon> boundedPolygons = new ArrayList<>();
        for (Polygon polygon : polygons)
        {
            boundedPolygons.add(new Polygon(polygon.getVertices(), minY, maxY, polygon.getWorld()));
        }

        return new Region(id, name, boundedPolygons, parentId, new ArrayList<>(), metadata);
    }
}
