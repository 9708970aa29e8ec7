package mc.ardacraft.ardaregions.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.class_2540;

/**
 * Server to client: a batch of processed map tiles; an empty list means the server has no tileset.
 * Layout: int tile count, then per tile the ints x, z, zoom, width, height and compressed length
 * (24 bytes), then the zlib-compressed RGBA bytes. read hands back the inflated RGBA.
 */
public record TileDataPacket(List<TileDataPacket.TileData> tiles)
{
    public static void write(class_2540 buf, TileDataPacket packet) throws IOException
    {
        buf.writeInt(packet.tiles.size());
        for (TileData tile : packet.tiles)
        {
            byte[] compressed = tile.compressedData != null ? tile.compressedData : TileData.compressData(tile.rgbaData);
            buf.writeInt(tile.x);
            buf.writeInt(tile.z);
            buf.writeInt(tile.zoom);
            buf.writeInt(tile.width);
            buf.writeInt(tile.height);
            buf.writeInt(compressed.length);
            buf.writeBytes(compressed);
        }
    }

    public static TileDataPacket read(class_2540 buf) throws IOException
    {
        int count = buf.readInt();
        List<TileData> tiles = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            int x = buf.readInt();
            int z = buf.readInt();
            int zoom = buf.readInt();
            int width = buf.readInt();
            int height = buf.readInt();
            byte[] compressed = new byte[buf.readInt()];
            buf.readBytes(compressed);
            tiles.add(new TileData(x, z, zoom, width, height, TileData.decompressData(compressed, width * height * 4), compressed));
        }
        return new TileDataPacket(tiles);
    }

    /**
     * One tile: rgbaData holds width * height * 4 bytes in R, G, B, A order. compressedData is the
     * zlib form of it, or null when it has not been compressed yet.
     */
    public record TileData(int x, int z, int zoom, int width, int height, byte[] rgbaData, byte[] compressedData)
    {
        public static byte[] compressData(byte[] rgba)
        {
            Deflater deflater = new Deflater();
            try
            {
                deflater.setInput(rgba);
                deflater.finish();
                ByteArrayOutputStream out = new ByteArrayOutputStream(rgba.length / 4 + 64);
                byte[] chunk = new byte[8192];
                while (!deflater.finished())
                {
                    out.write(chunk, 0, deflater.deflate(chunk));
                }
                return out.toByteArray();
            }
            finally
            {
                deflater.end();
            }
        }

        private static byte[] decompressData(byte[] compressed, int length) throws IOException
        {
            Inflater inflater = new Inflater();
            try
            {
                inflater.setInput(compressed);
                byte[] rgba = new byte[length];
                int n = 0;
                while (!inflater.finished())
                {
                    // Once the buffer is full, a call with no room left still reads the stream's
                    // end; data beyond width * height * 4 bytes leaves it unfinished.
                    int read = inflater.inflate(rgba, n, length - n);
                    n += read;
                    if (read == 0 && !inflater.finished() && (n == length || inflater.needsInput() || inflater.needsDictionary()))
                    {
                        break;
                    }
                }
                if (n != length || !inflater.finished())
                {
                    throw new IOException("Tile data does not inflate to " + length + " bytes");
                }
                return rgba;
            }
            catch (DataFormatException e)
            {
                throw new IOException("Corrupt tile data", e);
            }
            finally
            {
                inflater.end();
            }
        }
    }
}
