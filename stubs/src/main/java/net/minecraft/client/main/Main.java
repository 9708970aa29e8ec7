// Stand-in for Minecraft's client launcher (net.minecraft.client.main.Main): not the real class; runs the client with its integrated server, played from standard input.
package net.minecraft.client.main;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.fabricmc.loader.impl.FabricLoaderStandIn;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

/**
 * The host's part of a singleplayer game: loads the mods, starts the integrated server, joins one
 * player and runs 20 ticks a second. Lines read from standard input are queued and handled on the
 * tick thread, so everything runs on one thread as in the game.
 */
public final class Main {
    /**
     * Plays the game from lines on standard input rather than in a window driven by keyboard and
     * mouse: it takes a run directory and an operator level instead of the game launcher's options
     * such as --gameDir. It starts the mods, the integrated server and one player, then ticks 20
     * times a second, handling queued lines and drawing one frame after each tick and after each
     * input line.
     */
    static final String USAGE = String.join("\n",
            "Usage: Main [--run-dir DIR] [--op-level N]   (defaults: run, 4)",
            "Input lines (GUI coordinates; the screen is 640x360):",
            "  /command args          typed in chat: client commands first, then the server's",
            "  move X Y Z             moves the player there",
            "  click X Y [BUTTON]     presses a mouse button (0 left, 1 right, 2 middle)",
            "  release X Y [BUTTON]   releases it",
            "  drag X1 Y1 X2 Y2       moves the mouse with the button held (pressing and releasing button 0 if none is held)",
            "  scroll X Y AMOUNT      turns the mouse wheel (1 is one notch up)",
            "  key KEYCODE            presses a key (GLFW code: 256 escape, 257 enter, 259 backspace, 262/263 right/left)",
            "  type TEXT              types the text",
            "  esc                    presses escape",
            "  screenshot FILE.png    saves the frame (relative to the run directory)",
            "  wait N                 lets N ticks pass before the next line",
            "  quit                   stops the server and exits (so does the end of input)",
            "  # ...                  a comment");

    private static final Queue<String> LINES = new ConcurrentLinkedQueue<>();
    private static final class_7157 REGISTRY_ACCESS = new class_7157() { };

    private static File runDir;
    private static MinecraftServer server;
    private static class_3222 serverPlayer;
    private static class_310 client;
    private static double mouseX = 320;
    private static double mouseY = 180;
    private static int heldButton = -1;
    private static int waitTicks;
    private static boolean running = true;
    private static boolean modsInitialized;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        String runDirName = "run";
        int opLevel = 4;
        try {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    // Only these two options are read; any other argument, a missing value or a
                    // non-numeric level prints the usage and exits with status 2, whereas the
                    // game's launcher accepts many more options.
                    case "--run-dir" -> runDirName = args[++i];
                    case "--op-level" -> opLevel = Integer.parseInt(args[++i]);
                    default -> throw new IllegalArgumentException(args[i]);
                }
            }
        } catch (RuntimeException e) {
            System.err.println(USAGE);
            System.exit(2);
        }
        start(new File(runDirName), opLevel);
        System.out.println("[launcher] Type /commands or input lines; 'help' lists them.");

        Thread reader = new Thread(Main::readInput, "Input reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (running) {
            try {
                tick();
            } catch (RuntimeException e) {
                System.err.println("[launcher] The game crashed during a tick:");
                e.printStackTrace();
                stop(1);
            }
            // Paces each tick at 50 ms; after falling more than a second behind, it resets the
            // schedule instead of running extra ticks to catch up. The game's client draws frames
            // independently of ticks, while here a frame is drawn only with a tick or an input
            // line.
            nextTick += 50_000_000L;
            long sleep = nextTick - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            } else if (sleep < -1_000_000_000L) {
                nextTick = System.nanoTime();
            }
        }
    }

    /**
     * Starts the integrated server in dir and joins the player (operator at opLevel). The mods are
     * initialised on the first start only; a later start in the same JVM (after shutdown) starts a
     * new server and world in its run directory and joins again.
     */
    public static void start(File dir, int opLevel) {
        System.setProperty("java.awt.headless", "true");
        runDir = dir.getAbsoluteFile();
        runDir.mkdirs();
        // The game directory is the working directory: code that reads user.dir sees the run directory.
        System.setProperty("user.dir", runDir.getPath());
        FabricLoaderStandIn.setGameDir(runDir.toPath());
        client = class_310.method_1551();
        if (!modsInitialized) {
            FabricLoaderStandIn.initializeMods();
            modsInitialized = true;
        }

        server = new MinecraftServer(runDir, runDir.toPath().resolve("world"));
        CommandRegistrationCallback.EVENT.invoker().register(server.method_3734().method_9235(), REGISTRY_ACCESS, class_2170.class_5364.field_25421);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);

        String name = "Player";
        serverPlayer = new class_3222(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name, opLevel);
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(0.5, 64, 0.5);
        CommandDispatcher<FabricClientCommandSource> clientDispatcher = new CommandDispatcher<>();
        ClientCommandInternals.setActiveDispatcher(clientDispatcher);
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientDispatcher, REGISTRY_ACCESS);
        LocalConnection.connect(server, serverPlayer);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(serverPlayer.field_13987,
                (channel, buf) -> LocalConnection.sendToClient(serverPlayer, channel, buf), server);
        System.out.println("[launcher] " + name + " joined (op level " + opLevel + ") at 0.5 64 0.5; run directory " + runDir);
    }

    /** Standard input is only queued here; the tick thread handles it. The end of input means quit. */
    private static void readInput() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                LINES.add(line);
            }
        } catch (IOException e) {
            System.err.println("[launcher] Reading standard input failed: " + e.getMessage());
        }
        LINES.add("quit");
    }

    /** One tick: queued input, server and client tasks, particles, END_CLIENT_TICK, screen tick, a frame. */
    public static void tick() {
        handleInput();
        server.runTasks();
        client.runTasks();
        client.field_1687.tickParticles();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        if (client.field_1755 != null) {
            client.field_1755.method_25393();
        }
        render();
    }

    /**
     * Handles queued lines until one says to wait. A frame is drawn after each line, as the game
     * draws frames between a user's inputs (screens place their widgets while rendering).
     */
    private static void handleInput() {
        if (waitTicks > 0 && --waitTicks > 0) {
            return;
        }
        String line;
        while (running && waitTicks == 0 && (line = LINES.poll()) != null) {
            input(line);
        }
    }

    /** Handles one input line, then draws a frame. */
    public static void input(String line) {
        try {
            handle(line);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            System.out.println("[launcher] Cannot read \"" + line + "\"; 'help' lists the input lines.");
        }
        render();
    }

    private static void handle(String line) {
        String trimmed = line.trim();
        String[] words = trimmed.split("\\s+");
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        if (trimmed.startsWith("/")) {
            String command = trimmed.substring(1);
            if (!ClientCommandInternals.executeCommand(command)) {
                // The chat command packet is handled on the server thread, as the player.
                server.execute(() -> server.method_3734().method_44252(serverPlayer.method_5671(), command));
            }
            return;
        }
        class_437 screen = client.field_1755;
        switch (words[0]) {
            case "help" -> System.out.println(USAGE);
            case "move" -> client.field_1724.setPos(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            case "click" -> press(Double.parseDouble(words[1]), Double.parseDouble(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 0);
            case "release" -> release(Double.parseDouble(words[1]), Double.parseDouble(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 0);
            case "drag" -> drag(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            case "scroll" -> {
                moveMouse(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                if (screen != null) {
                    screen.method_25401(mouseX, mouseY, Double.parseDouble(words[3]));
                }
            }
            case "key" -> key(Integer.parseInt(words[1]));
            case "esc" -> key(256);
            case "type" -> {
                String text = line.substring(line.indexOf("type") + 5);
                for (char c : text.toCharArray()) {
                    if (client.field_1755 != null) {
                        client.field_1755.method_25400(c, 0);
                    }
                }
            }
            case "screenshot" -> screenshot(trimmed.substring("screenshot".length()).trim());
            case "wait" -> waitTicks = Integer.parseInt(words[1]);
            case "quit" -> stop(0);
            default -> System.out.println("[launcher] Unknown input \"" + trimmed + "\"; 'help' lists the input lines.");
        }
        if (screen == null && client.field_1755 == null && words[0].matches("click|release|drag|scroll|key|esc|type")) {
            System.out.println("[launcher] No screen is open: " + words[0] + " has no effect.");
        }
    }

    /** The cursor moves: the screen sees the move, and a drag while a button is held. */
    private static void moveMouse(double x, double y) {
        if (x == mouseX && y == mouseY) {
            return;
        }
        double deltaX = x - mouseX;
        double deltaY = y - mouseY;
        mouseX = x;
        mouseY = y;
        if (client.field_1755 != null) {
            client.field_1755.method_16014(x, y);
        }
        if (heldButton != -1 && client.field_1755 != null) {
            client.field_1755.method_25403(x, y, heldButton, deltaX, deltaY);
        }
    }

    private static void press(double x, double y, int button) {
        moveMouse(x, y);
        heldButton = button;
        if (client.field_1755 != null) {
            client.field_1755.method_25402(x, y, button);
        }
    }

    private static void release(double x, double y, int button) {
        moveMouse(x, y);
        heldButton = -1;
        if (client.field_1755 != null) {
            client.field_1755.method_25406(x, y, button);
        }
    }

    /** Moves in steps of at most 8 pixels, each a cursor event. */
    private static void drag(double x1, double y1, double x2, double y2) {
        boolean pressHere = heldButton == -1;
        if (pressHere) {
            press(x1, y1, 0);
        } else {
            moveMouse(x1, y1);
        }
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(x2 - x1, y2 - y1) / 8));
        for (int i = 1; i <= steps; i++) {
            moveMouse(x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
        }
        if (pressHere) {
            release(x2, y2, 0);
        }
    }

    private static void key(int keyCode) {
        if (client.field_1755 != null) {
            client.field_1755.method_25404(keyCode, 0, 0);
        }
    }

    /** One frame: the world, the HUD over it, then the open screen over both. */
    public static BufferedImage render() {
        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();
        // Draws a flat top-down view into a plain image, where the game renders the world in 3D;
        // the image takes the scaled window size read above.
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        class_332 context = new class_332(frame);
        renderWorld(context, width, height);
        HudRenderCallback.EVENT.invoker().onHudRender(context, 0.0f);
        if (client.field_1755 != null) {
            client.field_1755.method_25394(context, (int) mouseX, (int) mouseY, 0.0f);
        }
        return frame;
    }

    /** A plain world seen from above, 4 pixels a block: grass, chunk lines, the live particles and the player. */
    private static void renderWorld(class_332 context, int width, int height) {
        int scale = 4;
        class_746 player = client.field_1724;
        context.method_25294(0, 0, width, height, 0xFF5B8731);
        for (int line = (int) Math.floor((player.method_23317() - width / 2.0 / scale) / 16) * 16; ; line += 16) {
            int x = (int) Math.floor(width / 2.0 + (line - player.method_23317()) * scale);
            if (x > width) {
                break;
            }
            context.method_25294(x, 0, x + 1, height, 0xFF4E7A2A);
        }
        for (int line = (int) Math.floor((player.method_23321() - height / 2.0 / scale) / 16) * 16; ; line += 16) {
            int y = (int) Math.floor(height / 2.0 + (line - player.method_23321()) * scale);
            if (y > height) {
                break;
            }
            context.method_25294(0, y, width, y + 1, 0xFF4E7A2A);
        }
        for (class_638.Particle particle : client.field_1687.particles) {
            int x = (int) Math.floor(width / 2.0 + (particle.x - player.method_23317()) * scale);
            int y = (int) Math.floor(height / 2.0 + (particle.z - player.method_23321()) * scale);
            int color = particle.effect.method_10293().equals("minecraft:end_rod") ? 0xFFF2DFC9 : 0xFFFFFFFF;
            context.method_25294(x - 1, y - 1, x + 1, y + 1, color);
        }
        context.method_25294(width / 2 - 3, height / 2 - 3, width / 2 + 3, height / 2 + 3, 0xFF000000);
        context.method_25294(width / 2 - 2, height / 2 - 2, width / 2 + 2, height / 2 + 2, 0xFF3050FF);
        context.method_27535(client.field_1772, class_2561.method_43470(String.format("XYZ: %.3f / %.3f / %.3f",
                player.method_23317(), player.method_23318(), player.method_23321())), 2, height - 11, 0xFFFFFF);
    }

    /**
     * Writes the frame to the given name, relative to the run directory unless absolute, whereas
     * the game saves screenshots under a screenshots folder with names it picks itself.
     */
    private static void screenshot(String fileName) {
        File file = new File(fileName);
        if (!file.isAbsolute()) {
            file = new File(runDir, fileName);
        }
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            parent.mkdirs();
            ImageIO.write(render(), "png", file);
            System.out.println("[launcher] Saved screenshot as " + file.getAbsolutePath());
        } catch (IOException e) {
            System.out.println("[launcher] Couldn't save screenshot: " + e.getMessage());
        }
    }

    /** Stops the server (SERVER_STOPPING), lets the player leave, and exits. */
    private static void stop(int status) {
        running = false;
        shutdown();
        System.out.println("[launcher] Stopped.");
        System.exit(status);
    }

    /** Stops the server (SERVER_STOPPING) and lets the player leave (DISCONNECT). */
    public static void shutdown() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(serverPlayer.field_13987, server);
        LocalConnection.disconnect();
        server.runTasks();
    }
}
