package mc.ardacraft.ardaregions.client.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import mc.ardacraft.ardaregions.client.network.ClientRegionNetworking;
import mc.ardacraft.ardaregions.client.screen.RegionMapScreen;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Client command /regionmap: opens the region map. /regionmap processtiles asks the server to
 * process its BlueMap tiles; /regionmap resetprogress [player] asks it to reset discoveries (the
 * sender's own without a name). The server checks permissions and answers in chat.
 */
public class RegionMapCommand {
    /**
     * The command runs while the chat screen is still open, and closing chat would close the map
     * too, so the map is opened by tick once no screen is open.
     */
    private static boolean openPending = false;

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("regionmap")
            .executes(context -> {
                openPending = true;
                return Command.SINGLE_SUCCESS;
            })
            .then(ClientCommandManager.literal("processtiles")
                .executes(context -> {
                    if (!ClientRegionNetworking.sendProcessTilesRequest()) {
                        notConnected(context.getSource());
                    }
                    return Command.SINGLE_SUCCESS;
                }))
            .then(ClientCommandManager.literal("resetprogress")
                .executes(context -> resetProgress(context.getSource(), null))
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .executes(context -> resetProgress(context.getSource(),
                        StringArgumentType.getString(context, "player"))))));
    }

    /**
     * Runs every client tick, also without a player or world.
     */
    public static void tick(class_310 mc) {
        if (openPending && mc.field_1755 == null) {
            openPending = false;
            mc.method_1507(new RegionMapScreen());
        }
    }

    private static int resetProgress(FabricClientCommandSource source, String targetPlayer) {
        if (!ClientRegionNetworking.sendResetProgressRequest(targetPlayer)) {
            notConnected(source);
        }
        return Command.SINGLE_SUCCESS;
    }

    private static void notConnected(FabricClientCommandSource source) {
        source.sendError(class_2561.method_43470("[ArdaRegions] The server does not have ArdaRegions."));
    }
}
