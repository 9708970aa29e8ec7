package mc.ardacraft.ardaregions;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.buffer.Unpooled;

import mc.ardacraft.ardaregions.network.RegionPackets;
import mc.ardacraft.ardaregions.server.tile.ServerTileManager;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.fabricmc.loader.impl.FabricLoaderStandIn;
import net.minecraft.class_2170;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

/**
 * Test harness: one server and at most one connected player, all files under a @TempDir (game,
 * config, run and world directories, and user.dir, which the tile code reads; stop() restores it).
 * The mod registers its receivers and lifecycle listeners in static state that cannot be undone,
 * so onInitialize runs once per JVM and every later TestHost reuses it. Packets the server sends
 * to the client are recorded in {@link #received}.
 */
public final class TestHost {
    private static boolean initialized;
    private static volatile TestHost current;

    public final Path dir;
    public final MinecraftServer server;
    /** Every packet sent to the client since start, in order. */
    public final List<Packet> received = new CopyOnWriteArrayList<>();
    public class_3222 player;
    private final String userDir = System.getProperty("user.dir");

    /** A packet as the client got it; buf() reads it from the start. */
    public record Packet(class_2960 id, byte[] bytes) {
        public class_2540 buf() {
            return new class_2540(Unpooled.wrappedBuffer(bytes));
        }
    }

    /** Initialises the mod (first time only), then starts a server: commands, SERVER_STARTING, SERVER_STARTED. */
    public static TestHost start(Path dir) {
        return new TestHost(dir.toAbsolutePath());
    }

    private TestHost(Path dir) {
        this.dir = dir;
        System.setProperty("user.dir", dir.toString());
        FabricLoaderStandIn.setGameDir(dir);
        if (!initialized) {
            new ArdaRegions().onInitialize();
            initialized = true;
        }
        current = this;
        ServerTileManager.getInstance().invalidateProcessedTilesCache();
        recordClientPackets();
        server = new MinecraftServer(dir.toFile(), dir.resolve("world"));
        CommandRegistrationCallback.EVENT.invoker().register(server.method_3734().method_9235(), new class_7157() { }, class_2170.class_5364.field_25421);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        pump();
    }

    /** Every RegionPackets channel gets a client receiver that records into the current host. */
    private static void recordClientPackets() {
        for (Field field : RegionPackets.class.getFields()) {
            if (field.getType() == class_2960.class && Modifier.isStatic(field.getModifiers())) {
                try {
                    class_2960 id = (class_2960) field.get(null);
                    ClientPlayNetworking.unregisterGlobalReceiver(id);
                    ClientPlayNetworking.registerGlobalReceiver(id, (client, handler, buf, sender) ->
                            current.received.add(new Packet(id, buf.toByteArray())));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Connects a player (permission level 4 if op, else 0), fires JOIN and runs the queued tasks. */
    public class_3222 join(String name, boolean op) {
        return join(name, op, UUID.randomUUID());
    }

    /** As join(name, op), for a player who was here before. */
    public class_3222 join(String name, boolean op, UUID uuid) {
        class_3222 joined = new class_3222(server, uuid, name, op ? 4 : 0);
        LocalConnection.connect(server, joined);
        player = joined;
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(joined.field_13987,
                (id, buf) -> LocalConnection.sendToClient(joined, id, buf), server);
        pump();
        return joined;
    }

    /** Sends a packet from the client, as ClientPlayNetworking.send does; run pump() to handle it. */
    public void send(class_2960 id, Consumer<class_2540> write) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        write.accept(buf);
        ClientPlayNetworking.send(id, buf);
    }

    /** The recorded packets of one channel. */
    public List<Packet> received(class_2960 id) {
        return received.stream().filter(packet -> packet.id().equals(id)).toList();
    }

    /** Runs the player's command line (no leading '/'); Brigadier errors are thrown. */
    public int command(String line) throws CommandSyntaxException {
        return server.method_3734().method_9235().execute(line, player.method_5671());
    }

    /** Runs the server's queued tasks. */
    public void pump() {
        server.runTasks();
    }

    /** Pumps until done is true or timeoutMillis pass (for work on other threads); returns done. */
    public boolean pumpUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Fires DISCONNECT and disconnects the player. */
    public void leave() {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        LocalConnection.disconnect();
        pump();
    }

    /** Leaves if connected, fires SERVER_STOPPING and restores user.dir. */
    public void stop() {
        if (LocalConnection.player() != null) {
            leave();
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        pump();
        System.setProperty("user.dir", userDir);
    }
}
