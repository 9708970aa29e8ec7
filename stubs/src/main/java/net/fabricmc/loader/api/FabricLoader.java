// Stand-in for Fabric Loader's FabricLoader: not the real interface; only the members this mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.impl.FabricLoaderStandIn;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderStandIn.INSTANCE;
    }

    <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type);

    Path getConfigDir();
}
