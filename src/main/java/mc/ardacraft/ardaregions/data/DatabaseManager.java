package mc.ardacraft.ardaregions.data;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import net.minecraft.server.MinecraftServer;

/**
 * Manager for H2 database connections and schema initialization.
 */
public class DatabaseManager {
    /**
     * Holds one shared instance. getInstance(server) replaces it, so a Connection obtained earlier
     * may belong to an instance that has since been closed.
     */
    private static DatabaseManager instance;
    private Connection connection;

    private final File dbFile;
    private final File dbDir;
    private final String dbUrl;
    private final Object connectionLock = new Object();
    private final MinecraftServer server;

    static {
        try {
            // If H2 is missing, the first use of this class fails. Every later access then fails
            // with NoClassDefFoundError.
            Class.forName("org.h2.Driver");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("[ArdaRegions] H2 JDBC driver not found. Ensure com.h2database:h2 is on the classpath.", e);
        }
    }
    
    private DatabaseManager(File worldDataDir, MinecraftServer server) {
        this.server = server;
        if (!worldDataDir.exists()) {
            worldDataDir.mkdirs();
        }
        // Store database in the "db" subdirectory of the data directory
        this.dbDir = new File(worldDataDir, "db");
        if (!dbDir.exists()) {
            dbDir.mkdirs();
        }
        // This name must equal the base name in dbUrl plus the .mv.db suffix that H2 adds.
        // Migration tests this file to decide whether a database already exists here.
        this.dbFile = new File(dbDir, "ardaregions.mv.db");
        // H2 uses the directory path and appends .mv.db automatically
        // DB_CLOSE_ON_EXIT=FALSE keeps H2 from closing the DB on system exit; close() handles closing
        this.dbUrl = "jdbc:h2:file:" + this.dbDir.getAbsolutePath() + File.separator + "ardaregions" + ";DB_CLOSE_ON_EXIT=FALSE";
        
        // Migrate database from old location if needed
        migrateDatabaseIfNeeded();
    }

    /**
     * Gets the singleton instance of DatabaseManager.
     * For server-side operations, use getInstance(MinecraftServer) instead.
     */
    public static DatabaseManager getInstance() {
        // Returns any existing instance, including a world-specific one. The legacy directory is
        // used only when no instance has been created yet.
        if (instance == null) {
            // Fallback for client or when server is not available
            File configDir = ModDirectories.getLegacyConfigDirectory();
            instance = new DatabaseManager(configDir, null);
        }
        return instance;
    }

    /**
     * Gets the singleton instance of DatabaseManager for a specific server.
     * The database will be stored in the world-specific data directory.
     * @param server The MinecraftServer instance
     * @return The DatabaseManager instance
     */
    public static DatabaseManager getInstance(MinecraftServer server) {
        if (server != null) {
            File worldDataDir = ModDirectories.getWorldDataDir(server);
            // Always create new instance if server is provided to ensure world-specific storage
            if (instance != null) {
                // Closing commits the old instance's pending work and closes its connection, so
                // Connections handed out earlier stop working.
                instance.close();
            }
            // Every call with a server builds a new instance and reruns migration. The connection
            // opens on the next getConnection.
            instance = new DatabaseManager(worldDataDir, server);
        } else if (instance == null) {
            // Fallback for client or when server is not available
            File configDir = ModDirectories.getLegacyConfigDirectory();
            instance = new DatabaseManager(configDir, null);
        }
        return instance;
    }
    
    /**
     * Copies the database from the legacy config directory into this database directory
     * if no database exists here yet.
     */
    private void migrateDatabaseIfNeeded() {
        // Check if new location already has the database
        if (dbFile.exists() && dbFile.length() > 0) {
            // A zero-length file is treated as absent.
            return; // Already migrated or exists in new location
        }
        
        // Check legacy locations (legacy config dir "db", then "ardaregions")
        File oldConfigDir = ModDirectories.getLegacyConfigDirectory();
        File oldDbDir = new File(oldConfigDir, "db");
        File oldDbFile = new File(oldDbDir, "ardaregions.mv.db");
        // The "ardaregions" directory is checked only when "db" holds no database file.
        if (!oldDbFile.exists()) {
            // Try really old location
            oldDbDir = new File(oldConfigDir, "ardaregions");
            oldDbFile = new File(oldDbDir, "ardaregions.mv.db");
        }
        
        // The fallback instance's directory is the legacy "db" directory, the same as the source.
        // The path check skips copying those files onto themselves.
        if (oldDbFile.exists() && !oldDbFile.getAbsolutePath().equals(dbFile.getAbsolutePath())) {
            // An IOException stops the copy loop and leaves the files copied so far in place.
            try {
                // Copy all database files (.mv.db, .trace.db, etc.)
                migrateDatabaseFiles(oldDbDir, dbDir);
            } catch (IOException e) {
                // Migration failed, but continue - a new database will be created
                System.err.println("[ArdaRegions] Failed to migrate database files: " + e.getMessage());
            }
        }
    }
    
    /**
     * Migrates all database files from old location to new location.
     */
    private void migrateDatabaseFiles(File oldDir, File newDir) throws IOException {
        if (!oldDir.exists() || !oldDir.isDirectory()) {
            return;
        }
        
        File[] files = oldDir.listFiles();
        if (files == null) {
            return;
        }
        
        for (File file : files) {
            // Only files with the "ardaregions." prefix are copied; anything else in the legacy
            // directory stays behind.
            if (file.isFile() && file.getName().startsWith("ardaregions.")) {
                File newFile = new File(newDir, file.getName());
                // Only copy if target doesn't exist
                if (!newFile.exists()) {
                    // Existing targets are skipped by the check above, so REPLACE_EXISTING only
                    // matters if a file appears between the check and the copy.
                    Files.copy(file.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
    
    /**
     * Gets a database connection, creating it if necessary.
     * Uses a single persistent connection.
     */
    public Connection getConnection() throws SQLException {
        synchronized (connectionLock) {
            // A closed connection is replaced and the schema step runs again; CREATE ... IF NOT
            // EXISTS makes that repeat harmless.
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(dbUrl);
                // With autocommit off, writes stay pending until commit(). All callers share this
                // connection, so one caller's rollback discards every caller's uncommitted work.
                connection.setAutoCommit(false);
                createSchemaIfNeeded();
            }
            return connection;
        }
    }
    
    private void createSchemaIfNeeded() throws SQLException {
        // The regions table is created first because every other table references it. Deleting a
        // region removes its polygons, child links and discoveries, and sets parent_id to null in
        // its child regions. player_uuid holds the 36-character hyphenated UUID text.
        try (Statement stmt = connection.createStatement()) {
            // Regions table
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS regions (
                    id VARCHAR(255) PRIMARY KEY,
                    name VARCHAR(255) NOT NULL,
                    parent_id VARCHAR(255),
                    metadata CLOB,
                    FOREIGN KEY (parent_id) REFERENCES regions(id) ON DELETE SET NULL
                )
            """);
            
            // Polygons table
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS polygons (
                    id BIGINT PRIMARY KEY AUTO_INCREMENT,
                    region_id VARCHAR(255) NOT NULL,
                    polygon_data CLOB NOT NULL,
                    polygon_order INT NOT NULL,
                    FOREIGN KEY (region_id) REFERENCES regions(id) ON DELETE CASCADE
                )
            """);
            
            // Region children table (for hierarchical structure)
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS region_children (
                    parent_id VARCHAR(255) NOT NULL,
                    child_id VARCHAR(255) NOT NULL,
                    PRIMARY KEY (parent_id, child_id),
                    FOREIGN KEY (parent_id) REFERENCES regions(id) ON DELETE CASCADE,
                    FOREIGN KEY (child_id) REFERENCES regions(id) ON DELETE CASCADE
                )
            """);
            
            // Player discoveries table (for region discovery tracking)
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS player_discoveries (
                    player_uuid VARCHAR(36) NOT NULL,
                    region_id VARCHAR(255) NOT NULL,
                    discovered_at BIGINT,
                    PRIMARY KEY (player_uuid, region_id),
                    FOREIGN KEY (region_id) REFERENCES regions(id) ON DELETE CASCADE
                )
            """);
            
            // Create indexes for performance
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_polygons_region_id ON polygons(region_id)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_region_children_parent ON region_children(parent_id)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_region_children_child ON region_children(child_id)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_player_discoveries_uuid ON player_discoveries(player_uuid)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_player_discoveries_region ON player_discoveries(region_id)");
            
            // Autocommit is off, so without this commit the schema work would stay in the
            // transaction that callers go on to use.
            connection.commit();
        }
    }
    
    /**
     * Closes the database connection entirely.
     */
    public void close() {
        synchronized (connectionLock) {
            if (connection != null) {
                try {
                    // Check if already closed before attempting to close
                    if (!connection.isClosed()) {
                        // Commit any pending transactions before closing
                        connection.commit();
                        // The commit comes first, so pending work is saved rather than lost when
                        // the connection closes.
                        connection.close();
                    }
                } catch (SQLException e) {
                    // Only log if it's not a "connection already closed" error
                    if (e.getMessage() == null || !e.getMessage().contains("already closed")) {
                        System.err.println("[ArdaRegions] Error closing database connection: " + e.getMessage());
                    }
                } catch (Exception e) {
                    // Catch any other exceptions during cleanup
                    System.err.println("[ArdaRegions] Unexpected error closing database: " + e.getMessage());
                }
                // The field is cleared even when closing failed, so the next getConnection opens a
                // fresh connection.
                connection = null;
            }
        }
    }
    
    /**
     * Commits the current transaction.
     */
    public void commit() throws SQLException {
        synchronized (connectionLock) {
            if (connection != null && !connection.isClosed()) {
                // Does nothing when no connection is open; it never opens one.
                connection.commit();
            }
        }
    }
    
    /**
     * Rolls back the current transaction.
     */
    public void rollback() {
        synchronized (connectionLock) {
            if (connection != null) {
                try {
                    if (!connection.isClosed()) {
                        connection.rollback();
                    }
                } catch (SQLException e) {
                    // Unlike commit(), a failure here is only logged and never thrown to the
                    // caller.
                    System.err.println("[ArdaRegions] Error rolling back transaction: " + e.getMessage());
                }
            }
        }
    }
}
