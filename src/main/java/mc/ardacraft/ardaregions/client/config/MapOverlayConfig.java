package mc.ardacraft.ardaregions.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;

import mc.ardacraft.ardaregions.data.ModDirectories;

import net.minecraft.server.MinecraftServer;

/**
 * Configuration for the map overlay system.
 * 
 * Stored as map-overlay.json in the config directory.
 */
public class MapOverlayConfig {
    private static final String CONFIG_FILE_NAME = "map-overlay.json";

    private boolean enabled = true;
    private String imagePath = "";
    private int worldSize = 53887;
    private double worldX = 0;
    private double worldZ = 0;
    private boolean autoCalibrateBounds = false; // Auto-calculate bounds from tileset

    private final File configFile;
    private final Gson gson;

    /**
     * Private, so instances come only from load() or loadForServer(), which read configFile right
     * after construction.
     */
    private MapOverlayConfig(File configFile) {
        this.configFile = configFile;
        // Configure Gson to format doubles as decimal strings instead of scientific notation
        var doubleSerializer = (JsonSerializer<Double>) (src, typeOfSrc, context) -> {
            // Format double as decimal string to prevent scientific notation
            if (src % 1.0 == 0.0) {
                // If it's a whole number, output as integer
                return new JsonPrimitive((long) src.doubleValue());
            } else {
                // Format with up to 10 decimal places, removing trailing zeros
                DecimalFormat df = new DecimalFormat("#.##########");
                // Fractions are rounded to at most ten digits and lose trailing zeros, e.g.
                // 0.123456789012 becomes "0.123456789". The result is a JSON string, not a number.
                // Whole values such as 1200.0 take the other branch and stay numeric as 1200.
                df.setMaximumFractionDigits(10);
                df.setMinimumFractionDigits(0);
                return new JsonPrimitive(df.format(src));
            }
        };
        // The serializer is registered for both the boxed and the primitive double type, so the
        // format does not depend on how a value is declared.
        this.gson = new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(Double.class, doubleSerializer)
                .registerTypeAdapter(double.class, doubleSerializer)
                .create();
    }

    /**
     * Loads the config from file, or uses defaults if it doesn't exist.
     */
    public static MapOverlayConfig load() {
        // This is the client-wide file; loadForServer reads a per-server directory instead. A
        // missing or unreadable file leaves the field defaults.
        File configDir = ModDirectories.getClientConfigDir();
        File configFile = new File(configDir, CONFIG_FILE_NAME);
        MapOverlayConfig config = new MapOverlayConfig(configFile);
        config.loadFromFile();
        return config;
    }

    /**
     * Loads the server-specific config.
     */
    public static MapOverlayConfig loadForServer(MinecraftServer server) {
        // The file name is the same as the client config; only the directory differs.
        File configDir = ModDirectories.getServerConfigDir(server);
        File configFile = new File(configDir, CONFIG_FILE_NAME);
        MapOverlayConfig config = new MapOverlayConfig(configFile);
        config.loadFromFile();
        return config;
    }

    /**
     * Loads configuration from file.
     */
    public void loadFromFile() {
        // Keys absent from the file keep their current values. On a read or parse error, fields
        // assigned before the failure keep their new values and the rest stay as they were.
        if (!configFile.exists()) {
            // Try to migrate from old location
            migrateConfigIfNeeded();
            // Migration may have found nothing or failed; the defaults then stay in effect.
            if (!configFile.exists()) {
                // No config file, start with defaults
                return;
            }
        }

        try (FileReader reader = new FileReader(configFile)) {
            // getAsJsonObject throws if the top level is not an object; the generic catch below
            // reports it.
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

            if (json.has("enabled")) {
                enabled = json.get("enabled").getAsBoolean();
            }
            if (json.has("imagePath")) {
                String loadedPath = json.get("imagePath").getAsString();
                // Preserve existing imagePath if loaded value is null or empty
                if (loadedPath != null && !loadedPath.isEmpty()) {
                    imagePath = loadedPath;
                }
            }
            if (json.has("worldSize")) {
                worldSize = json.get("worldSize").getAsInt();
            }
            if (json.has("worldX")) {
                worldX = json.get("worldX").getAsDouble();
            }
            if (json.has("worldZ")) {
                worldZ = json.get("worldZ").getAsDouble();
            }
            // Also check for worldRightX and calculate worldSize from it
            if (json.has("worldRightX")) {
                // This must stay after the worldX read, because the size is the right edge minus
                // the loaded left edge. E.g. worldX -100 and worldRightX 53787 give 53887. When
                // present, it overrides any worldSize key in the same file.
                double worldRightX = json.get("worldRightX").getAsDouble();
                // worldSize = worldRightX - worldLeftX (ensure integer pixels)
                worldSize = (int) Math.round(worldRightX - worldX);
            }
            if (json.has("autoCalibrateBounds")) {
                autoCalibrateBounds = json.get("autoCalibrateBounds").getAsBoolean();
            }
        } catch (IOException e) {
            System.err.println("[ArdaRegions] Failed to load map overlay config: " + e.getMessage());
        } catch (Exception e) {
            System.err.println("[ArdaRegions] Error parsing map overlay config: " + e.getMessage());
        }
    }

    /**
     * Migrates config from old location if needed.
     */
    private void migrateConfigIfNeeded() {
        // The guard is repeated so the method also holds when called on its own.
        if (configFile.exists()) {
            return; // Already migrated or new location
        }

        // Try old locations
        File oldConfigFile = null;

        // Try legacy config directory
        File legacyConfigDir = ModDirectories.getLegacyConfigDirectory();
        File legacyFile = new File(legacyConfigDir, CONFIG_FILE_NAME);
        // The copy is skipped when the legacy directory resolves to the new location, so the file
        // is never copied onto itself.
        if (legacyFile.exists() && !legacyFile.getAbsolutePath().equals(configFile.getAbsolutePath())) {
            oldConfigFile = legacyFile;
        }

        if (oldConfigFile != null) {
            try {
                // The target directory may not exist yet on first run.
                configFile.getParentFile().mkdirs();
                Files.copy(
                        oldConfigFile.toPath(),
                        configFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                );
            } catch (IOException e) {
                // After a failed copy, loadFromFile finds no file and keeps the defaults.
                System.err.println("[ArdaRegions] Failed to migrate map overlay config: " + e.getMessage());
            }
        }
    }

    /**
     * Updates config with data from server.
     */
    public void updateFromServer(String serverImagePath, int serverWorldSize, double serverWorldX, double serverWorldZ) {
        // If serverImagePath is null/empty, keep the existing imagePath (don't overwrite)
        if (serverImagePath != null && !serverImagePath.isEmpty()) {
            this.imagePath = serverImagePath;
        }
        
        // Always update bounds from server
        this.worldSize = serverWorldSize;
        // Bounds overwrite whatever was loaded, including zeros; handleMapOverlayConfig then falls
        // back to the tileset when both are 0.
        this.worldX = serverWorldX;
        this.worldZ = serverWorldZ;

        // Save locally
        save();
    }

    /**
     * Saves the current config to file.
     */
    public void save() {
        // imagePath is left out when empty. Since loadFromFile ignores a missing or empty
        // imagePath, a fresh load then keeps the default empty path.
        try {
            configFile.getParentFile().mkdirs();
            JsonObject json = new JsonObject();
            json.addProperty("enabled", enabled);
            // Only save imagePath if it's not empty
            if (imagePath != null && !imagePath.isEmpty()) {
                json.addProperty("imagePath", imagePath);
            }
            json.addProperty("worldSize", worldSize);
            json.addProperty("worldX", worldX);
            json.addProperty("worldZ", worldZ);
            json.addProperty("autoCalibrateBounds", autoCalibrateBounds);

            try (FileWriter writer = new FileWriter(configFile)) {
                gson.toJson(json, writer);
            }
        } catch (IOException e) {
            System.err.println("[ArdaRegions] Failed to save map overlay config: " + e.getMessage());
        }
    }

    /**
     * Calculates the top-left corner from a local tileset and updates worldX/Z.
     * Only does anything when worldX/Z are both 0.
     * 
     * @return True if bounds were calculated, false otherwise
     */
    public boolean calculateTopLeftFromTilesetIfNeeded() {
        // A real corner at exactly (0, 0) cannot be told apart from unset and gets recomputed.
        // worldSize is never changed here.
        if (worldX != 0 || worldZ != 0) {
            return false; // Already have bounds
        }
        
        if (imagePath == null || imagePath.isEmpty()) {
            return false; // No image to calculate from
        }

        // Try to find tileset in various locations
        File[] possibleTileDirs = {
            new File(System.getProperty("user.dir"), "ardaregions/tiles"),
            new File(System.getProperty("user.dir"), "run-client1/ardaregions/tiles"),
            new File(System.getProperty("user.dir"), "run-server/ardaregions/tiles")
        };

        // Directories are relative to the working directory and tried in order. The first one
        // giving a non-null corner wins and is saved at once.
        for (File tilesDir : possibleTileDirs) {
            if (tilesDir.exists() && tilesDir.isDirectory()) {
                double[] topLeft = TilesetBoundsCalculator.calculateTopLeft(tilesDir);
                if (topLeft != null) {
                    worldX = topLeft[0];
                    worldZ = topLeft[1];
                    save();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Calibrates bounds from tileset if auto-calibrate is enabled.
     * 
     * @return true if bounds were calibrated, false otherwise
     */
    public boolean calibrateFromTilesetIfEnabled() {
        if (!autoCalibrateBounds) {
            return false;
        }

        // Find tileset directory
        File[] possibleTileDirs = {
            new File(System.getProperty("user.dir"), "ardaregions/tiles"),
            new File(System.getProperty("user.dir"), "run-client1/ardaregions/tiles"),
            new File(System.getProperty("user.dir"), "run-server/ardaregions/tiles")
        };

        for (File tilesDir : possibleTileDirs) {
            if (tilesDir.exists() && tilesDir.isDirectory()) {
                // bounds is read as [minX, maxX, minZ, maxZ]. Any other length is ignored and the
                // next directory is tried.
                double[] bounds = TilesetBoundsCalculator.calculateBounds(tilesDir);
                if (bounds != null && bounds.length == 4) {
                    double minMcX = bounds[0];
                    double maxMcX = bounds[1];
                    double minMcZ = bounds[2];
                    double maxMcZ = bounds[3];

                    // Use min as origin and calculate size from the range
                    // Note: worldX/worldZ represent the top-left corner (west/north edge)
                    worldX = minMcX;
                    worldZ = minMcZ;
                    
                    // True range: from left edge to right edge
                    double mcRangeX = maxMcX - minMcX;
                    // Only the X span sets worldSize; the Z span is read but does not affect it.
                    // E.g. minX -2000.0 and maxX 51887.4 give 53887.4, rounded to 53887.
                    worldSize = (int) Math.round(mcRangeX);

                    save();
                    return true;
                }
            }
        }

        return false;
    }

    // Getters and setters
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getWorldSize() {
        return worldSize;
    }

    public void setWorldSize(int worldSize) {
        this.worldSize = worldSize;
    }

    public double getWorldX() {
        return worldX;
    }

    public void setWorldX(double worldX) {
        this.worldX = worldX;
    }

    public double getWorldZ() {
        return worldZ;
    }

    public void setWorldZ(double worldZ) {
        this.worldZ = worldZ;
    }

    public boolean isAutoCalibrateBounds() {
        return autoCalibrateBounds;
    }

    public void setAutoCalibrateBounds(boolean autoCalibrateBounds) {
        this.autoCalibrateBounds = autoCalibrateBounds;
    }

    /**
     * Gets the full path to the image file.
     * 
     * @return File object for image, or null if no image path configured
     *         or the path points outside the config directory
     */
    public File getImageFile() {
        if (imagePath == null || imagePath.isEmpty()) {
            return null;
        }
        
        // Resolved relative to the config directory (where map-overlay.json is saved)
        File configDir = configFile.getParentFile();
        File imageFile = new File(configDir, imagePath);
        // With no parent directory, the base is the working directory.
        Path base = (configDir != null ? configDir.toPath() : Paths.get("")).toAbsolutePath().normalize();
        Path resolved = imageFile.toPath().toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements after normalising. So "../other.png"
        // escapes and yields null, and a sibling such as "config2" does not count as inside
        // "config".
        if (!resolved.startsWith(base)) {
            return null;
        }
        // The unnormalised file is returned; it resolves to the same location that was just
        // checked.
        return imageFile;
    }
}
