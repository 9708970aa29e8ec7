package mc.ardacraft.ardaregions.client.network;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.function.Consumer;

import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.network.CreateRegionPayload;
import mc.ardacraft.ardaregions.network.DeleteRegionPayload;
import mc.ardacraft.ardaregions.network.ProcessTilesRequestPayload;
import mc.ardacraft.ardaregions.network.RegionPackets;
import mc.ardacraft.ardaregions.network.ResetProgressRequestPayload;
import mc.ardacraft.ardaregions.network.UpdateRegionPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/**
 * Client-to-server requests that change regions or ask the server to act. The server checks
 * permissions and answers in chat; region changes come back as a region sync.
 */
public class ClientRegionNetworking {
    public static void sendCreateRegion(String id, String name, String parentId, String description,
                                        List<Polygon> polygons, int minY, int maxY, boolean discoverable) {
        CreateRegionPayload payload = new CreateRegionPayload(id, name, parentId, description, polygons, minY, maxY, discoverable);
        send(RegionPackets.CREATE_REGION, buf -> CreateRegionPayload.write(buf, payload));
    }

    /**
     * @param discoverable null keeps the value the server has stored
     */
    public static void sendUpdateRegion(String id, String name, String parentId, String description,
                                        List<Polygon> polygons, Boolean discoverable, int minY, int maxY) {
        UpdateRegionPayload payload = new UpdateRegionPayload(id, name, parentId, description, polygons, discoverable, minY, maxY);
        send(RegionPackets.UPDATE_REGION, buf -> UpdateRegionPayload.write(buf, payload));
    }

    public static void sendDeleteRegion(String id) {
        send(RegionPackets.DELETE_REGION, buf -> DeleteRegionPayload.write(buf, new DeleteRegionPayload(id)));
    }

    /**
     * @return false when the server cannot receive it (no ArdaRegions there)
     */
    public static boolean sendProcessTilesRequest() {
        return send(RegionPackets.REQUEST_PROCESS_TILES,
            buf -> ProcessTilesRequestPayload.write(buf, new ProcessTilesRequestPayload()));
    }

    /**
     * @param targetPlayer null resets the sender's own progress
     * @return false when the server cannot receive it (no ArdaRegions there)
     */
    public static boolean sendResetProgressRequest(String targetPlayer) {
        return send(RegionPackets.REQUEST_RESET_PROGRESS,
            buf -> ResetProgressRequestPayload.write(buf, new ResetProgressRequestPayload(targetPlayer)));
    }

    private static boolean send(class_2960 channel, Consumer<class_2540> writer) {
        // Like ClientNetworkHandler: nothing is sent, and nothing retried, when the channel is closed.
        if (!ClientPlayNetworking.canSend(channel)) {
            return false;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        writer.accept(buf);
        ClientPlayNetworking.send(channel, buf);
        return true;
    }
}
