// Stand-in for Fabric API's PlayerLookup (net.fabricmc.fabric.api.networking.v1.PlayerLookup).
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Finds the players packets can be sent to. */
public final class PlayerLookup {
    private PlayerLookup() {
    }

    /** Every player on the server (a copy of the player manager's list). */
    public static Collection<class_3222> all(MinecraftServer server) {
        return onlyServerPlayers(server.method_3760().method_14571());
    }

    /** The players in one server world. */
    public static Collection<class_3222> world(class_3218 world) {
        return onlyServerPlayers(world.method_18456());
    }

    private static List<class_3222> onlyServerPlayers(List<?> players) {
        List<class_3222> result = new ArrayList<>();
        for (Object player : players) {
            if (player instanceof class_3222 serverPlayer) {
                result.add(serverPlayer);
            }
        }
        return result;
    }
}
