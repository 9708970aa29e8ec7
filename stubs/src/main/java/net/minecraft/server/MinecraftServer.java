// Stand-in for Minecraft's MinecraftServer: not the real class; only the members this mod calls, plus a task queue the launcher and tests run.
package net.minecraft.server;

import java.io.File;
import java.nio.file.Path;

import net.minecraft.class_1255;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_7157;

public class MinecraftServer extends class_1255 {
    private final File runDirectory;
    private final Path worldDirectory;
    private final class_3324 playerManager = new class_3324();
    private final class_2170 commandManager = new class_2170(class_2170.class_5364.field_25421, new class_7157() { });
    private final class_3218 overworld = new class_3218();

    public MinecraftServer(File runDirectory, Path worldDirectory) {
        super("Server");
        this.runDirectory = runDirectory;
        this.worldDirectory = worldDirectory;
    }

    /** getRunDirectory */
    public File method_3831() {
        return runDirectory;
    }

    /** getSavePath */
    public Path method_27050(class_5218 path) {
        return worldDirectory.resolve(path.method_27423()).normalize();
    }

    /** getCommandSource: level 4, feedback to the console (stdout). */
    public class_2168 method_3739() {
        return new class_2168(text -> System.out.println("[Server] " + text.getString()), this, null, overworld, 4, "Server");
    }

    /** getPlayerManager */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** getCommandManager */
    public class_2170 method_3734() {
        return commandManager;
    }

    /** getOverworld */
    public class_3218 method_30002() {
        return overworld;
    }
}
