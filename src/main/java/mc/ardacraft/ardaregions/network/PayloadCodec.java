package mc.ardacraft.ardaregions.network;

import java.util.ArrayList;
import java.util.List;

import mc.ardacraft.ardaregions.data.Polygon;

import net.minecraft.class_2540;

/**
 * Wire pieces shared by the region payloads. A polygon list is an int count, then each polygon as
 * RegionDataSyncPayload writes it. A nullable string is a boolean (present) followed by the string.
 */
final class PayloadCodec
{
    static void writePolygons(class_2540 buf, List<Polygon> polygons)
    {
        buf.writeInt(polygons.size());
        for (Polygon polygon : polygons)
        {
            RegionDataSyncPayload.writePolygon(buf, polygon);
        }
    }

    static List<Polygon> readPolygons(class_2540 buf)
    {
        int polygonCount = buf.readInt();
        List<Polygon> polygons = new ArrayList<>();
        for (int i = 0; i < polygonCount; i++)
        {
            polygons.add(RegionDataSyncPayload.readPolygon(buf));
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
