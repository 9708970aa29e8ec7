// Stand-in for Fabric API's FabricClientCommandSource: not the real interface; only the members this mod calls.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;

public interface FabricClientCommandSource {
    /** Shows the message in the player's chat (red in the game). */
    void sendError(class_2561 message);
}
