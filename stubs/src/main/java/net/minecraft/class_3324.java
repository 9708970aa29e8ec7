// Stand-in for Minecraft's PlayerManager (class_3324): not the real class; only the members this mod calls, plus add/remove.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    /** getPlayerList */
    public List<class_3222> method_14571() {
        return players;
    }

    /** getPlayer(name), ignoring case; null when nobody has that name. */
    public class_3222 method_14566(String name) {
        for (class_3222 player : players) {
            if (player.method_5820().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** Stand-in only: the player joins the list (once). */
    public void add(class_3222 player) {
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    /** Stand-in only: the player leaves the list. */
    public void remove(class_3222 player) {
        players.remove(player);
    }
}
