package mc.ardacraft.ardaregions.network;

import java.util.ArrayList;
import java.util.List;

import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;

import net.minecraft.class_2540;

/**
 * Wire pieces shared by the region payloads. A polygon list is an int count, then per polygon the
 * same layout as RegionDataSyncPayload: int vertex count, per vertex double x and double z, int
 * minY, int maxY, string world. A nullable string is a boolean (present) followed by the string.
 */
final class PayloadCodec
{
    static void writePolygons(class_2540 buf, List<Polygon> polygons)
    {
        buf.writeInt(polygons.size());
        for (Polygon polygon : polygons)
        {
            buf.writeInt(polygon.getVertices().size());
            for (Point2D vertex : polygon.getVertices())
            {
                buf.writeDouble(vertex.x);
                buf.writeDouble(vertex.z);
            }
            buf.writeInt(polygon.getMinY());
            buf.writeInt(polygon.getMaxY());
            buf.method_10814(polygon.getWorld());
        }
    }

    static List<Polygon> readPolygons(class_2540 buf)
    {
        int polygonCount = buf.readInt();
        List<Polygon> polygons = new ArrayList<>();
        for (int i = 0; i < polygonCount; i++)
        {
            int vertexCount = buf.readInt();
            List<Point2D> vertices = new ArrayList<>();
            for (int j = 0; j < vertexCount; j++)
            {
                double x = buf.readDouble();
                double z = buf.readDouble();
                vertices.add(new Point2D(x, z));
            }
            int minY = buf.readInt();
            int maxY = buf.readInt();
            String world = buf.method_19772();
            polygons.add(new Polygon(vertices, minY, maxY, world));
        }
        return polygons;
    }

    static void writeNullableString(class_2540 buf, String value)
    {
        buf.writeBoolean(value != null);
        if (value != null)
        {
            buf.method_10814(value);
        }
    }

    static String readNullableString(class_2540 buf)
    {
        return buf.readBoolean() ? buf.method_19772() : null;
    }
}
