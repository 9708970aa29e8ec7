package mc.ardacraft.ardaregions.server.command;

import java.util.Collections;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.netty.buffer.Unpooled;

import mc.ardacraft.ardaregions.network.DiscoveryUpdatePayload;
import mc.ardacraft.ardaregions.network.RegionPackets;
import mc.ardacraft.ardaregions.server.ServerRegionManager;
import mc.ardacraft.ardaregions.server.permission.PermissionHelper;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * /ardaregions resetprogress [player]: clears a player's discoveries. Resetting another player
 * needs "ardaregions.admin".
 */
public class ResetProgressCommand {

    static LiteralArgumentBuilder<class_2168> createNode() {
        return class_2170.method_9247("resetprogress")
                .executes(context -> executeResetSelf(context.getSource()))
                .then(class_2170.method_9244("player", StringArgumentType.word())
                        .executes(context -> {
                            class_3222 player = context.getSource().method_44023();
                            // The server console may reset anyone
                            if (player != null && !PermissionHelper.hasPermission(player, "ardaregions.admin")) {
                                player.method_7353(class_2561.method_43470("§c[ArdaRegions] You don't have permission to reset other players' progress.§r"), false);
                                return 0;
                            }
                            return executeResetOther(context.getSource(), StringArgumentType.getString(context, "player"));
                        }));
    }

    public static int executeResetSelf(class_2168 source) {
        class_3222 player = source.method_44023();
        if (player == null) {
            source.method_9213(class_2561.method_43470("§c[ArdaRegions] Only a player can reset their own progress.§r"));
            return 0;
        }
        reset(player);
        reply(source, "§a[ArdaRegions] Your exploration progress has been reset.§r");
        return 1;
    }

    public static int executeResetOther(class_2168 source, String targetPlayer) {
        class_3222 target = source.method_9211().method_3760().method_14566(targetPlayer);
        if (target == null) {
            reply(source, "§c[ArdaRegions] Player not found: " + targetPlayer + "§r");
            return 0;
        }
        reset(target);
        reply(source, "§a[ArdaRegions] Reset the exploration progress of " + target.method_5820() + ".§r");
        return 1;
    }

    private static void reset(class_3222 player) {
        ServerRegionManager.getInstance().resetPlayerDiscoveries(player.method_5667());
        DiscoveryUpdatePayload payload = new DiscoveryUpdatePayload(Collections.emptySet());
        class_2540 buf = new class_2540(Unpooled.buffer());
        DiscoveryUpdatePayload.write(buf, payload);
        ServerPlayNetworking.send(player, RegionPackets.DISCOVERY_UPDATE, buf);
    }

    // The packet handler's source is the server's with the player as entity, whose feedback
    // would go to the server log, so a player gets the line in chat directly.
    private static void reply(class_2168 source, String message) {
        class_3222 player = source.method_44023();
        if (player != null) {
            player.method_7353(class_2561.method_43470(message), false);
        } else {
            source.method_9226(() -> class_2561.method_43470(message), false);
        }
    }
}
