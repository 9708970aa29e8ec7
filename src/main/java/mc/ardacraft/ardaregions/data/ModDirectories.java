package mc.ardacraft.ardaregions.data;

import java.io.File;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Where the mod keeps its files. Every getter creates the directory if it is missing.
 */
public class ModDirectories {

    /**
     * config/ardaregions: the old shared location of the database and map-overlay.json.
     */
    public static File getLegacyConfigDirectory() {
        return mkdirs(new File(FabricLoader.getInstance().getConfigDir().toFile(), "ardaregions"));
    }

    /**
     * config/ardaregions/client: client-wide settings.
     */
    public static File getClientConfigDir() {
        return mkdirs(new File(getLegacyConfigDirectory(), "client"));
    }

    /**
     * config/ardaregions/server under the server's run directory.
     */
    public static File getServerConfigDir(MinecraftServer server) {
        return mkdirs(new File(server.method_3831(), "config/ardaregions/server"));
    }

    /**
     * ardaregions inside the world's save folder.
     */
    public static File getWorldDataDir(MinecraftServer server) {
        return mkdirs(server.method_27050(class_5218.field_24188).resolve("ardaregions").toFile());
    }

    private static File mkdirs(File dir) {
        dir.mkdirs();
        return dir;
    }
}
