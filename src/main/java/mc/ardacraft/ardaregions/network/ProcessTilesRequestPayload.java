package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

/**
 * Client to server: process the BlueMap tiles, as /ardaregions processtiles does. Carries no data.
 */
public record ProcessTilesRequestPayload()
{
    public static void write(class_2540 buf, ProcessTilesRequestPayload payload)
    {
    }

    public static ProcessTilesRequestPayload read(class_2540 buf)
    {
        return new ProcessTilesRequestPayload();
    }
}
