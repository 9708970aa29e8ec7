/*
 * Moves a map of regions keyed by id, plus a set of discovered region ids, to and from a
 * class_2540 buffer. write emits the region count and each region through writeRegion, which nests
 * writePolygon and writeMetadataValue, then the discovered-id count and ids; read consumes the
 * same layout through the matching read helpers. The only contract is that both sides use the same
 * field order and primitive types, so any change on one side must be mirrored on the other.
 */
package mc.ardacraft.ardaregions.network;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_2540;

/**
 * write calls size() on both components, so neither may be null when writing.
 */
public record RegionDataSyncPayload(Map<String, Region> regions, Set<String> discoveredRegions)
{
    public static void write(class_2540 buf, RegionDataSyncPayload payload)
    {
        // Write regions
        buf.writeInt(payload.regions.size());
        // The map key, not region.getId(), is written as the region id; on read that id becomes
        // both the key and the rebuilt region's id.
        for (Map.Entry<String, Region> entry : payload.regions.entrySet())
        {
            writeRegion(buf, entry.getKey(), entry.getValue());
        }

        // Write discovered regions
        buf.writeInt(payload.discoveredRegions.size());
        for (String regionId : payload.discoveredRegions)
        {
            buf.method_10814(regionId);
        }
    }

    public static RegionDataSyncPayload read(class_2540 buf)
    {
        // Read regions
        int regionCount = buf.readInt();
        Map<String, Region> regions = new HashMap<>();
        // A zero or negative count skips the loop and yields an empty HashMap, which does not keep
        // the written order; a repeated id replaces the earlier entry.
        for (int i = 0; i < regionCount; i++)
        {
            Map.Entry<String, Region> entry = readRegion(buf);
            regions.put(entry.getKey(), entry.getValue());
        }

        // Read discovered regions
        int discoveredCount = buf.readInt();
        // Repeated ids collapse into one set entry.
        Set<String> discoveredRegions = new HashSet<>();
        for (int i = 0; i < discoveredCount; i++)
        {
            discoveredRegions.add(buf.method_19772());
        }

        return new RegionDataSyncPayload(regions, discoveredRegions);
    }

    /**
     * Layout: id, name, polygon count and polygons, a presence flag then the parent id only if
     * non-null, children count and ids, then metadata count and key/value pairs. readRegion must
     * consume exactly this sequence or every later field is misread.
     */
    private static void writeRegion(class_2540 buf, String id, Region region)
    {
        buf.method_10814(id);
        buf.method_10814(region.getName());

        // Write polygons
        buf.writeInt(region.getPolygons().size());
        for (Polygon polygon : region.getPolygons())
        {
            writePolygon(buf, polygon);
        }

        // Write parent ID (can be null)
        buf.writeBoolean(region.getParentId() != null);
        // The flag written just before tells readRegion whether this string follows, so a null
        // parent costs only the flag.
        if (region.getParentId() != null)
        {
            buf.method_10814(region.getParentId());
        }

        // Write children IDs
        buf.writeInt(region.getChildrenIds().size());
        for (String childId : region.getChildrenIds())
        {
            buf.method_10814(childId);
        }

        // Write metadata
        buf.writeInt(region.getMetadata().size());
        // Each key is followed by the one-byte type tag and value laid out by writeMetadataValue.
        for (Map.Entry<String, Object> entry : region.getMetadata().entrySet())
        {
            buf.method_10814(entry.getKey());
            writeMetadataValue(buf, entry.getValue());
        }
    }

    private static Map.Entry<String, Region> readRegion(class_2540 buf)
    {
        String id = buf.method_19772();
        String name = buf.method_19772();

        // Read polygons
        int polygonCount = buf.readInt();
        List<Polygon> polygons = new ArrayList<>();
        for (int i = 0; i < polygonCount; i++)
        {
            polygons.add(readPolygon(buf));
        }

        // Read parent ID
        String parentId = null;
        if (buf.readBoolean())
        {
            parentId = buf.method_19772();
        }

        // Read children IDs
        int childrenCount = buf.readInt();
        List<String> childrenIds = new ArrayList<>();
        for (int i = 0; i < childrenCount; i++)
        {
            childrenIds.add(buf.method_19772());
        }

        // Read metadata
        int metadataCount = buf.readInt();
        Map<String, Object> metadata = new HashMap<>();
        for (int i = 0; i < metadataCount; i++)
        {
            String key = buf.method_19772();
            Object value = readMetadataValue(buf);
            metadata.put(key, value);
        }

        // The id read first serves both as the Region's id and as the returned key.
        Region region = new Region(id, name, polygons, parentId, childrenIds, metadata);
        return new AbstractMap.SimpleEntry<>(id, region);
    }

    static void writePolygon(class_2540 buf, Polygon polygon)
    {
        // Write vertices
        buf.writeInt(polygon.getVertices().size());
        for (Point2D vertex : polygon.getVertices())
        {
            buf.writeDouble(vertex.x);
            buf.writeDouble(vertex.z);
        }

        // Write Y range
        buf.writeInt(polygon.getMinY());
        buf.writeInt(polygon.getMaxY());

        // Write world
        buf.method_10814(polygon.getWorld());
    }

    /**
     * Vertices are rebuilt in written order, so the polygon's edge order is kept across the round
     * trip.
     */
    static Polygon readPolygon(class_2540 buf)
    {
        // Read vertices
        int vertexCount = buf.readInt();
        List<Point2D> vertices = new ArrayList<>();
        for (int i = 0; i < vertexCount; i++)
        {
            double x = buf.readDouble();
            double z = buf.readDouble();
            vertices.add(new Point2D(x, z));
        }

        // Read Y range
        int minY = buf.readInt();
        int maxY = buf.readInt();

        // Read world
        String world = buf.method_19772();

        return new Polygon(vertices, minY, maxY, world);
    }

    // Simple metadata value serialization - handles common types
    private static void writeMetadataValue(class_2540 buf, Object value)
    {
        // Only Boolean, Integer and Double values keep their type; a Long 5, a Float or a List
        // falls to the last branch and comes back from readMetadataValue as the String "5" or the
        // list's text.
        if (value == null)
        {
            buf.writeByte(0); // null type
        }
        else if (value instanceof Boolean)
        {
            buf.writeByte(1); // boolean type
            buf.writeBoolean((Boolean) value);
        }
        else if (value instanceof Integer)
        {
            buf.writeByte(2); // int type
            buf.writeInt((Integer) value);
        }
        else if (value instanceof Double)
        {
            buf.writeByte(3); // double type
            buf.writeDouble((Double) value);
        }
        else
        {
            buf.writeByte(4); // string representation for other types
            buf.method_10814(value.toString());
        }
    }

    /**
     * Returns a boxed Boolean, Integer or Double for tags 1 to 3 and a String for tag 4; any other
     * tag is read as a string as well, exactly like tag 4.
     */
    private static Object readMetadataValue(class_2540 buf)
    {
        byte type = buf.readByte();
        return switch (type)
        {
            case 0 -> null;
            case 1 -> buf.readBoolean();
            case 2 -> buf.readInt();
            case 3 -> buf.readDouble();
            case 4 -> buf.method_19772();
            default -> buf.method_19772();
        };
    }
}
