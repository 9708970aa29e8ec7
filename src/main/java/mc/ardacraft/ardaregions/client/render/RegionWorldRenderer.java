package mc.ardacraft.ardaregions.client.render;

import java.util.List;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.data.Point2D;
import mc.ardacraft.ardaregions.data.Polygon;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.math.PolygonUtils;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2398;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Shows in the world the borders of the regions the player stands in: every PARTICLE_INTERVAL_TICKS
 * it puts END_ROD particles, about one per block, at the player's height along the polygon edges
 * that pass within RANGE blocks of the player.
 */
public class RegionWorldRenderer {
    private static final int PARTICLE_INTERVAL_TICKS = 10;
    private static final double RANGE = 32.0;

    private final class_310 client;
    private int tickCounter = 0;

    public RegionWorldRenderer(class_310 client) {
        this.client = client;
    }

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> tick());
    }

    private void tick() {
        class_746 player = client.field_1724;
        class_638 world = client.field_1687;
        if (player == null || world == null || ++tickCounter < PARTICLE_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;

        double y = player.method_23318();
        String playerWorld = PolygonUtils.normalizeWorldName(player.method_37908().method_27983().method_29177().toString());
        for (Region region : ArdaRegionsClient.getRegionManager().getCurrentRegionChain()) {
            for (Polygon polygon : region.getPolygons()) {
                if (!playerWorld.equals(PolygonUtils.normalizeWorldName(polygon.getWorld()))) {
                    continue;
                }
                List<Point2D> vertices = polygon.getVertices();
                for (int i = 0; i < vertices.size(); i++) {
                    spawnAlongEdge(world, vertices.get(i), vertices.get((i + 1) % vertices.size()),
                                   player.method_23317(), y, player.method_23321());
                }
            }
        }
    }

    /**
     * Particles on the part of edge a-b within RANGE of the player, at whole-block distances from a
     * so they stay put while the player moves.
     */
    private static void spawnAlongEdge(class_638 world, Point2D a, Point2D b, double px, double y, double pz) {
        double length = Math.hypot(b.x - a.x, b.z - a.z);
        if (length == 0) {
            return;
        }
        double dirX = (b.x - a.x) / length;
        double dirZ = (b.z - a.z) / length;
        // Position along the edge of the point nearest the player, and the player's distance to it
        double along = (px - a.x) * dirX + (pz - a.z) * dirZ;
        double offX = px - (a.x + dirX * along);
        double offZ = pz - (a.z + dirZ * along);
        double remaining = RANGE * RANGE - (offX * offX + offZ * offZ);
        if (remaining < 0) {
            return;
        }
        double half = Math.sqrt(remaining);
        double end = Math.min(length, along + half);
        for (double t = Math.max(0, Math.ceil(along - half)); t <= end; t++) {
            world.method_8406(class_2398.field_11207, a.x + dirX * t, y, a.z + dirZ * t, 0, 0, 0);
        }
    }
}
