// Stand-in for Fabric API's ClientCommandInternals: not the real class; runs a typed command on the client dispatcher before the server sees it.
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandExceptionType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

public final class ClientCommandInternals {
    private static CommandDispatcher<FabricClientCommandSource> activeDispatcher;

    /** The client player's command source: its messages go to the player's chat. */
    private static final FabricClientCommandSource SOURCE = message -> {
        class_746 player = class_310.method_1551().field_1724;
        if (player != null) {
            player.method_7353(message, false);
        } else {
            System.out.println("[chat] " + message.getString());
        }
    };

    private ClientCommandInternals() {
    }

    public static void setActiveDispatcher(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        activeDispatcher = dispatcher;
    }

    /**
     * Runs the command (no leading '/') as a client command. Returns false when the client
     * dispatcher does not know it (unknown command or a parse error), so that it goes to the server;
     * any other error is shown in chat and the command counts as handled.
     */
    public static boolean executeCommand(String command) {
        if (activeDispatcher == null) {
            return false;
        }
        try {
            activeDispatcher.execute(command, SOURCE);
            return true;
        } catch (CommandSyntaxException e) {
            CommandExceptionType type = e.getType();
            if (type == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    || type == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherParseException()) {
                return false;
            }
            SOURCE.sendError(class_2561.method_43470(e.getMessage()));
            return true;
        } catch (RuntimeException e) {
            SOURCE.sendError(class_2561.method_43470(String.valueOf(e.getMessage())));
            return true;
        }
    }
}
