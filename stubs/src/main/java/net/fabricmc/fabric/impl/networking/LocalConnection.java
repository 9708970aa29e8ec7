// Stand-in for Fabric API's networking internals: not a real class; the in-process connection between the one server and the one client.
package net.fabricmc.fabric.impl.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_634;
import net.minecraft.server.MinecraftServer;

/**
 * Sending copies the bytes and calls the other side's receiver at once, on the calling thread.
 * A packet for a channel the other side has no receiver for, or for a player who is not the
 * connected one, is dropped. Payload limits are the game's: 1048576 bytes to the client, 32767 to
 * the server.
 */
public final class LocalConnection {
    public static final Map<class_2960, ServerPlayNetworking.PlayChannelHandler> SERVER_RECEIVERS = new ConcurrentHashMap<>();
    public static final Map<class_2960, ClientPlayNetworking.PlayChannelHandler> CLIENT_RECEIVERS = new ConcurrentHashMap<>();

    private static volatile MinecraftServer server;
    private static volatile class_3222 player;
    private static volatile class_634 clientHandler;

    private LocalConnection() {
    }

    /** The player joins: gets a network handler and enters the server's player list. Events are the caller's. */
    public static void connect(MinecraftServer server, class_3222 player) {
        if (player.field_13987 == null) {
            player.field_13987 = new class_3244(player);
        }
        server.method_3760().add(player);
        LocalConnection.server = server;
        LocalConnection.player = player;
        LocalConnection.clientHandler = new class_634();
    }

    /** The player leaves the server's player list; nothing is delivered any more. */
    public static void disconnect() {
        if (player != null) {
            server.method_3760().remove(player);
        }
        server = null;
        player = null;
        clientHandler = null;
    }

    public static class_3222 player() {
        return player;
    }

    public static void sendToClient(class_3222 target, class_2960 channel, class_2540 buf) {
        class_2540 copy = copy(buf, 1048576);
        ClientPlayNetworking.PlayChannelHandler handler = CLIENT_RECEIVERS.get(channel);
        class_634 networkHandler = clientHandler;
        if (handler != null && target == player && networkHandler != null) {
            handler.receive(class_310.method_1551(), networkHandler, copy, LocalConnection::sendToServer);
        }
    }

    public static void sendToServer(class_2960 channel, class_2540 buf) {
        class_2540 copy = copy(buf, 32767);
        ServerPlayNetworking.PlayChannelHandler handler = SERVER_RECEIVERS.get(channel);
        MinecraftServer currentServer = server;
        class_3222 currentPlayer = player;
        if (handler != null && currentPlayer != null) {
            handler.receive(currentServer, currentPlayer, currentPlayer.field_13987, copy,
                    (replyChannel, replyBuf) -> sendToClient(currentPlayer, replyChannel, replyBuf));
        }
    }

    private static class_2540 copy(class_2540 buf, int limit) {
        byte[] bytes = buf.toByteArray();
        if (bytes.length > limit) {
            throw new IllegalArgumentException("Payload may not be larger than " + limit + " bytes");
        }
        return new class_2540(Unpooled.wrappedBuffer(bytes));
    }
}
