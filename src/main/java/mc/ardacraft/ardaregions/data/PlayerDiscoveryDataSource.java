package mc.ardacraft.ardaregions.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * PlayerDiscoveryDataSource - H2 database implementation for player discoveries.
 * Stores all discoveries in one table keyed by player_uuid.
 */
public class PlayerDiscoveryDataSource {
    
    private DatabaseManager dbManager;
    
    private DatabaseManager getDbManager() {
        // Asked each time: every server start (a new world) replaces the shared instance.
        dbManager = DatabaseManager.getInstance();
        return dbManager;
    }
    
    /**
     * Load all discoveries for a player.
     * 
     * @param playerId Player UUID
     * @return Set of region IDs the player has discovered
     */
    public Set<String> loadDiscoveries(UUID playerId) {
        // Stays empty when the query fails; the failure triggers rollback and is not reported.
        Set<String> discoveries = new HashSet<>();
        
        try (Connection conn = getDbManager().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT region_id FROM player_discoveries WHERE player_uuid = ?")) {
                // UUIDs are stored in their 36-character toString() form. Every query here uses
                // that same form so that rows match.
                stmt.setString(1, playerId.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        discoveries.add(rs.getString("region_id"));
                    }
                }
            }
            getDbManager().commit();
        } catch (SQLException e) {
            getDbManager().rollback();
        }
        
        return discoveries;
    }
    
    /**
     * Save discoveries for a player.
     * Replaces all existing discoveries for this player.
     * 
     * @param playerId Player UUID
     * @param regionIds Set of region IDs the player has discovered
     */
    public void saveDiscoveries(UUID playerId, Set<String> regionIds) {
        // Replaces the player's whole set: it deletes first, then inserts. It returns silently if
        // no open connection is available. Every failure is swallowed, so the caller cannot tell
        // whether the save took effect.
        try {
            Connection conn = getDbManager().getConnection();
            if (conn == null || conn.isClosed()) {
                return;
            }
            
            // Clear existing discoveries for this player
            try (PreparedStatement stmt = conn.prepareStatement(
                    "DELETE FROM player_discoveries WHERE player_uuid = ?")) {
                stmt.setString(1, playerId.toString());
                stmt.executeUpdate();
            }
            
            // Insert new discoveries
            if (!regionIds.isEmpty()) {
                // One timestamp is shared by the whole batch, so discovered_at holds the save
                // time, not the moment each region was found.
                long timestamp = System.currentTimeMillis();
                try (PreparedStatement stmt = conn.prepareStatement(
                        "INSERT INTO player_discoveries (player_uuid, region_id, discovered_at) VALUES (?, ?, ?)")) {
                    for (String regionId : regionIds) {
                        stmt.setString(1, playerId.toString());
                        stmt.setString(2, regionId);
                        stmt.setLong(3, timestamp);
                        stmt.executeUpdate();
                    }
                }
            }
            
            getDbManager().commit();
        } catch (SQLException e) {
            // Skip rollback when the connection was already closed
            if (e.getMessage() == null || !e.getMessage().contains("already closed")) {
                try {
                    getDbManager().rollback();
                } catch (Exception e2) {
                    // Ignore rollback failure
                }
            }
        } catch (Exception e) {
            // Ignore any other failure
        }
    }
    
    /**
     * Add a single discovery for a player.
     * 
     * @param playerId Player UUID
     * @param regionId Region ID discovered
     * @return true if discovery was added (false if already existed)
     */
    public boolean addDiscovery(UUID playerId, String regionId) {
        // Checks and then inserts. It returns false both when the row already exists and when a
        // SQLException occurs.
        try (Connection conn = getDbManager().getConnection()) {
            // Check if already exists
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT 1 FROM player_discoveries WHERE player_uuid = ? AND region_id = ?")) {
                stmt.setString(1, playerId.toString());
                stmt.setString(2, regionId);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return false; // Already discovered
                    }
                }
            }
            
            // Insert new discovery
            try (PreparedStatement stmt = conn.prepareStatement(
                    "INSERT INTO player_discoveries (player_uuid, region_id, discovered_at) VALUES (?, ?, ?)")) {
                stmt.setString(1, playerId.toString());
                stmt.setString(2, regionId);
                stmt.setLong(3, System.currentTimeMillis());
                stmt.executeUpdate();
            }
            
            getDbManager().commit();
            return true;
        } catch (SQLException e) {
            getDbManager().rollback();
            return false;
        }
    }
    
    /**
     * Check if a player has discovered a region.
     * 
     * @param playerId Player UUID
     * @param regionId Region ID to check
     * @return true if player has discovered this region
     */
    public boolean hasDiscovered(UUID playerId, String regionId) {
        // A failed query counts as not discovered.
        try (Connection conn = getDbManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "SELECT 1 FROM player_discoveries WHERE player_uuid = ? AND region_id = ?")) {
            stmt.setString(1, playerId.toString());
            stmt.setString(2, regionId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            return false;
        }
    }
    
    /**
     * Reset discoveries for a player.
     * 
     * @param playerId Player UUID
     */
    public void resetDiscoveries(UUID playerId) {
        // Deletes every row for this player. A failure triggers rollback and is not reported.
        try (Connection conn = getDbManager().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(
                    "DELETE FROM player_discoveries WHERE player_uuid = ?")) {
                stmt.setString(1, playerId.toString());
                stmt.executeUpdate();
            }
            getDbManager().commit();
        } catch (SQLException e) {
            getDbManager().rollback();
        }
    }
}
