/*
 * Defines one shared class_2960 constant per packet kind, each built from MOD_ID and a distinct
 * lowercase path. Code elsewhere can refer to these constants instead of repeating the strings, so
 * both ends of a packet use identical values.
 */
package mc.ardacraft.ardaregions.network;

import net.minecraft.class_2960;

public class RegionPackets
{
    /**
     * Every identifier below is built from this string when the class initializes, so changing it
     * changes all of them at once.
     */
    public static final String MOD_ID = "arda-regions";

    // Packet IDs
    public static final class_2960 REGION_DATA_SYNC = new class_2960(MOD_ID, "region_data_sync");
    /**
     * Paths are lowercase words joined by underscores; a new constant should keep that form and a
     * path unlike the others.
     */
    public static final class_2960 DISCOVERY_NOTIFICATION = new class_2960(MOD_ID, "discovery_notification");
    public static final class_2960 DISCOVERY_UPDATE = new class_2960(MOD_ID, "discovery_update");
    public static final class_2960 CREATE_REGION = new class_2960(MOD_ID, "create_region");
    public static final class_2960 UPDATE_REGION = new class_2960(MOD_ID, "update_region");
    public static final class_2960 DELETE_REGION = new class_2960(MOD_ID, "delete_region");
    public static final class_2960 REQUEST_TILES = new class_2960(MOD_ID, "request_tiles");
    public static final class_2960 TILE_DATA = new class_2960(MOD_ID, "tile_data");
    public static final class_2960 REQUEST_PROCESS_TILES = new class_2960(MOD_ID, "request_process_tiles");
    public static final class_2960 CHECK_TILE_AVAILABILITY = new class_2960(MOD_ID, "check_tile_availability");
    public static final class_2960 TILE_AVAILABILITY = new class_2960(MOD_ID, "tile_availability");
    public static final class_2960 MAP_OVERLAY_CONFIG = new class_2960(MOD_ID, "map_overlay_config");
    public static final class_2960 REQUEST_RESET_PROGRESS = new class_2960(MOD_ID, "request_reset_progress");
    public static final class_2960 REQUEST_PERMISSION_CHECK = new class_2960(MOD_ID, "request_permission_check");
    public static final class_2960 PERMISSION_CHECK_RESPONSE = new class_2960(MOD_ID, "permission_check_response");
}
