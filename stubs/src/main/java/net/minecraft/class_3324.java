// Stand-in for Minecraft 1.20.1 PlayerManager (intermediary class_3324).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The players on the server. */
public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();

    /** getPlayerList. */
    public List<class_3222> method_14571() {
        return Collections.unmodifiableList(players);
    }

    /** getPlayer(uuid): the online player or null. */
    public class_3222 method_14602(UUID uuid) {
        for (class_3222 player : players) {
            if (player.method_5667().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public void hostAdd(class_3222 player) {
        players.add(player);
    }
}
