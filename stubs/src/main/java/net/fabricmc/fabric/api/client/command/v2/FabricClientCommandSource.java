// Stand-in for Fabric API's FabricClientCommandSource: not the real interface; only the members this mod calls.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

public interface FabricClientCommandSource {
    /** Shows the message in the player's chat. */
    void sendFeedback(class_2561 message);

    /** Shows the message in the player's chat (red in the game). */
    void sendError(class_2561 message);

    class_310 getClient();

    class_746 getPlayer();
}
