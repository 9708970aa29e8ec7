// Stand-in for Minecraft's ServerPlayerEntity (class_3222): not the real class; only the members this mod calls.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    private final MinecraftServer server;
    private final String name;
    private final int permissionLevel;
    /** networkHandler: set when the player connects (LocalConnection.connect). */
    public class_3244 field_13987;

    public class_3222(MinecraftServer server, UUID uuid, String name, int permissionLevel) {
        super(uuid);
        this.server = server;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    /** getServer */
    public MinecraftServer method_5682() {
        return server;
    }

    /** hasPermissionLevel */
    public boolean method_5687(int level) {
        return permissionLevel >= level;
    }

    /** getEntityName */
    public String method_5820() {
        return name;
    }

    /** getServerWorld */
    public class_3218 method_51469() {
        return server.method_30002();
    }

    /** getCommandSource: the player's own source; feedback goes to the player's chat. */
    public class_2168 method_5671() {
        return new class_2168(text -> method_7353(text, false), server, this, method_51469(), permissionLevel, name);
    }
}
