package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2540;

/**
 * Client to server: reset discovery progress. targetPlayer null means the sender's own progress;
 * it travels as a presence boolean then the name.
 */
public record ResetProgressRequestPayload(String targetPlayer)
{
    public static void write(class_2540 buf, ResetProgressRequestPayload payload)
    {
        PayloadCodec.writeNullableString(buf, payload.targetPlayer);
    }

    public static ResetProgressRequestPayload read(class_2540 buf)
    {
        return new ResetProgressRequestPayload(PayloadCodec.readNullableString(buf));
    }
}
