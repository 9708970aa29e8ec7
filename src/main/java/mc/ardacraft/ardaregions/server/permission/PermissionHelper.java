package mc.ardacraft.ardaregions.server.permission;

import net.minecraft.class_3222;

/**
 * Permission checks without a permissions mod: operators (permission level 2 or more) hold every
 * "ardaregions." node; other players hold none, and nobody holds nodes outside the mod.
 */
public class PermissionHelper {

    public static boolean hasPermission(class_3222 player, String node) {
        return node.startsWith("ardaregions.") && player.method_5687(2);
    }
}
