// Stand-in for Fabric Loader's FabricLoaderImpl: not the real class; reads fabric.mod.json files and runs their entrypoints.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Mods are every fabric.mod.json on the classpath plus one in each folder of the system property
 * fabric.addMods (File.pathSeparator-separated); their classes come from the classpath. The first
 * mod with a given id wins. The game directory defaults to the working directory; the config
 * directory is gameDir/config.
 */
public final class FabricLoaderStandIn implements FabricLoader {
    public static final FabricLoaderStandIn INSTANCE = new FabricLoaderStandIn();

    private Path gameDir = Paths.get("").toAbsolutePath();
    private Map<String, Mod> mods;
    private final Map<String, Object> instances = new LinkedHashMap<>();

    private FabricLoaderStandIn() {
    }

    public static void setGameDir(Path gameDir) {
        INSTANCE.gameDir = gameDir.toAbsolutePath();
    }

    /** Runs the "main" entrypoints, then the "client" ones. */
    public static void initializeMods() {
        // Fabric Loader runs the server entrypoints instead of the client ones on a dedicated
        // server; this stub never runs server entrypoints.
        runEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        runEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
    }

    /** Calls action on every entrypoint of the key; all run even if one throws, then the first error is rethrown. */
    public static <T> void runEntrypoints(String key, Class<T> type, Consumer<? super T> action) {
        RuntimeException error = null;
        for (EntrypointContainer<T> container : INSTANCE.getEntrypointContainers(key, type)) {
            try {
                action.accept(container.getEntrypoint());
            } catch (RuntimeException e) {
                if (error == null) {
                    error = new RuntimeException("Could not execute entrypoint stage '" + key + "' due to errors, provided by '"
                            + container.getProvider().getMetadata().getId() + "'", e);
                } else {
                    error.addSuppressed(e);
                }
            }
        }
        if (error != null) {
            throw error;
        }
    }

    @Override
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Creating config directory", e);
        }
        return dir;
    }

    @Override
    public synchronized <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> result = new ArrayList<>();
        for (Mod mod : mods().values()) {
            JsonElement entries = mod.entrypoints.get(key);
            if (entries == null) {
                continue;
            }
            for (JsonElement entry : entries.getAsJsonArray()) {
                // Only a class name is accepted here, and an object entry's adapter key is
                // ignored; Fabric Loader's default adapter also takes Class::field and
                // Class::method references.
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                String instanceKey = mod.id + "/" + key + "/" + className;
                result.add(new EntrypointContainer<>() {
                    public T getEntrypoint() { return type.cast(instance(instanceKey, className)); }
                    public ModContainer getProvider() { return () -> mod; }
                });
            }
        }
        return result;
    }

    /** One instance per mod, key and class, made on first use with the no-argument constructor. */
    private synchronized Object instance(String instanceKey, String className) {
        Object instance = instances.get(instanceKey);
        if (instance == null) {
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                instance = Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Exception while loading entries for entrypoint with value " + className, e);
            }
            instances.put(instanceKey, instance);
        }
        return instance;
    }

    private Map<String, Mod> mods() {
        if (mods == null) {
            mods = new LinkedHashMap<>();
            try {
                Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("fabric.mod.json");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        addMod(in);
                    }
                }
                for (String folder : System.getProperty("fabric.addMods", "").split(java.io.File.pathSeparator)) {
                    Path json = Paths.get(folder).resolve("fabric.mod.json");
                    if (!folder.isEmpty() && Files.isRegularFile(json)) {
                        try (InputStream in = Files.newInputStream(json)) {
                            addMod(in);
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Reading fabric.mod.json", e);
            }
        }
        return mods;
    }

    private void addMod(InputStream in) {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            String id = json.get("id").getAsString();
            JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
            // Only id and entrypoints are read; unlike Fabric Loader, dependencies and the
            // environment field are never checked.
            mods.putIfAbsent(id, new Mod(id, entrypoints));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private record Mod(String id, JsonObject entrypoints) implements ModMetadata {
        public String getId() { return id; }
    }
}
