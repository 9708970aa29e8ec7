// Stand-in for Minecraft's ServerCommandSource (class_2168): not the real class; only the members this mod calls.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private static final SimpleCommandExceptionType REQUIRES_PLAYER_EXCEPTION =
            new SimpleCommandExceptionType(class_2561.method_43470("A player is required to run this command here"));

    /** Where feedback goes: the server console or a player's chat. As in the game, withEntity keeps it. */
    private final Consumer<class_2561> output;
    private final MinecraftServer server;
    private final class_1297 entity;
    private final class_3218 world;
    private final int level;
    private final String name;

    /** Stand-in constructor; the game builds sources through MinecraftServer.method_3739 and class_3222.method_5671. */
    public class_2168(Consumer<class_2561> output, MinecraftServer server, class_1297 entity, class_3218 world, int level, String name) {
        this.output = output;
        this.server = server;
        this.entity = entity;
        this.world = world;
        this.level = level;
        this.name = name;
    }

    /** getPlayerOrThrow */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) {
            return player;
        }
        throw REQUIRES_PLAYER_EXCEPTION.create();
    }

    /** getPlayer: null when the source is not a player. */
    public class_3222 method_44023() {
        return entity instanceof class_3222 player ? player : null;
    }

    /** getServer */
    public MinecraftServer method_9211() {
        return server;
    }

    /** sendFeedback */
    public void method_9226(Supplier<class_2561> feedbackSupplier, boolean broadcastToOps) {
        output.accept(feedbackSupplier.get());
    }

    /** sendError (red in the game) */
    public void method_9213(class_2561 message) {
        output.accept(message);
    }

    /** withEntity: same output and permission level, as in the game. */
    public class_2168 method_9232(class_1297 entity) {
        String entityName = entity instanceof class_3222 player ? player.method_5820() : name;
        return new class_2168(output, server, entity, world, level, entityName);
    }

    /** withWorld */
    public class_2168 method_9227(class_3218 world) {
        return new class_2168(output, server, entity, world, level, name);
    }
}
