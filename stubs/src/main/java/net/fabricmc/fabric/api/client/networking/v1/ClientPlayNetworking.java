// Stand-in for Fabric API's ClientPlayNetworking: not the real class; packets go in-process through LocalConnection.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    /** False, and nothing changes, when the channel already has a receiver. */
    public static boolean registerGlobalReceiver(class_2960 channelName, PlayChannelHandler channelHandler) {
        return LocalConnection.CLIENT_RECEIVERS.putIfAbsent(channelName, channelHandler) == null;
    }

    /** Returns the removed receiver, or null. */
    public static PlayChannelHandler unregisterGlobalReceiver(class_2960 channelName) {
        return LocalConnection.CLIENT_RECEIVERS.remove(channelName);
    }

    /** True when connected and the server has a receiver for the channel. */
    public static boolean canSend(class_2960 channelName) {
        return LocalConnection.player() != null && LocalConnection.SERVER_RECEIVERS.containsKey(channelName);
    }

    public static void send(class_2960 channelName, class_2540 buf) {
        LocalConnection.sendToServer(channelName, buf);
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
