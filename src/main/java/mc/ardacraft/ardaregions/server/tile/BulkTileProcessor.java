package mc.ardacraft.ardaregions.server.tile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Processes every BlueMap low-res tile of lods 1 to 3 (<base>/tiles/<lod>/x<digits>/z<digits>.png,
 * one folder per digit) into <outputDir>/tiles/<lod>/<x>_<z>.png, on one thread per core.
 */
public class BulkTileProcessor {

    // A tile's path below its lod folder with the separators removed, e.g. x1/2/z-3/4.png -> x12z-34.png
    private static final Pattern TILE_PATH = Pattern.compile("x(-?\\d+)z(-?\\d+)\\.png");

    private final String bluemapBasePath;
    private final File outputDir;
    private final ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    public static class ProcessingStats {
        public final int tilesProcessed;
        public final long durationMs;
        public final int errors;

        public ProcessingStats(int tilesProcessed, long durationMs, int errors) {
            this.tilesProcessed = tilesProcessed;
            this.durationMs = durationMs;
            this.errors = errors;
        }
    }

    public BulkTileProcessor(String bluemapBasePath, File outputDir) {
        this.bluemapBasePath = bluemapBasePath;
        this.outputDir = outputDir;
    }

    public ProcessingStats processAllTiles() throws IOException, InterruptedException {
        long start = System.currentTimeMillis();
        Path tilesRoot = Paths.get(bluemapBasePath, "tiles");
        if (!Files.isDirectory(tilesRoot)) {
            throw new FileNotFoundException("No BlueMap tiles at " + tilesRoot.toAbsolutePath());
        }

        AtomicInteger processed = new AtomicInteger();
        AtomicInteger errors = new AtomicInteger();
        List<Callable<Void>> tasks = new ArrayList<>();
        for (int lod = 1; lod <= 3; lod++) {
            Path lodDir = tilesRoot.resolve(String.valueOf(lod));
            if (!Files.isDirectory(lodDir)) {
                continue;
            }
            List<Path> files;
            try (Stream<Path> walk = Files.walk(lodDir)) {
                files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            for (Path file : files) {
                Matcher m = TILE_PATH.matcher(lodDir.relativize(file).toString().replace(File.separator, ""));
                if (!m.matches()) {
                    continue;
                }
                File out = new File(outputDir, "tiles/" + lod + "/" + Integer.parseInt(m.group(1)) + "_" + Integer.parseInt(m.group(2)) + ".png");
                tasks.add(() -> {
                    try {
                        ServerTileProcessor.writeProcessedTile(ServerTileProcessor.processBlueMapTile(file.toFile()), out);
                        processed.incrementAndGet();
                    } catch (Exception e) {
                        errors.incrementAndGet();
                        System.err.println("[ArdaRegions] Failed to process tile " + file + ": " + e.getMessage());
                    }
                    return null;
                });
            }
        }
        executor.invokeAll(tasks);
        return new ProcessingStats(processed.get(), System.currentTimeMillis() - start, errors.get());
    }

    public void shutdown() {
        executor.shutdown();
    }
}
