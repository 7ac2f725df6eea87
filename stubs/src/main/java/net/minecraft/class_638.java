// Stand-in for Minecraft 1.20.1 ClientWorld (intermediary class_638).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * The client's world: a mirror of the server world its player is in. Blocks, clock and game rules are the
 * server world's own; the entities are those the server lets the player see (the server player replaced by
 * the client player); sounds are played by the client's sound manager.
 */
public class class_638 extends class_1937 {
    private final class_310 client;
    private final MinecraftServer server;
    private final class_3218 serverWorld;
    private final class_3222 serverPlayer;
    private class_746 player;

    public class_638(class_310 client, MinecraftServer server, class_3218 serverWorld, class_3222 serverPlayer) {
        super(serverWorld.method_27983(), serverWorld.method_8597(), true, serverWorld.method_8412());
        this.client = client;
        this.server = server;
        this.serverWorld = serverWorld;
        this.serverPlayer = serverPlayer;
        hostShareBlocks(serverWorld);
        hostShareClock(serverWorld);
        hostSetGameRules(serverWorld.method_8450());
        hostMirror();
    }

    public class_3218 hostServerWorld() {
        return serverWorld;
    }

    public void hostSetPlayer(class_746 player) {
        this.player = player;
    }

    /** Takes over what the server world shows that is not shared (weather). */
    public void hostMirror() {
        hostSetRaining(serverWorld.method_8419());
    }

    /** The entities the player's client sees: the tracked ones, with the client player for the server player. */
    @Override
    public List<class_1297> hostEntities() {
        List<class_1297> list = new ArrayList<>();
        boolean hasPlayer = false;
        for (class_1297 entity : server.hostTrackedEntities(serverPlayer)) {
            if (entity == serverPlayer) {
                if (player != null) {
                    list.add(player);
                    hasPlayer = true;
                }
            } else {
                list.add(entity);
            }
        }
        if (player != null && !hasPlayer) {
            list.add(0, player);
        }
        return list;
    }

    /** playSound(x, y, z, sound, category, volume, pitch, useDistance): heard through the client's sound manager. */
    @Override
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch,
            boolean useDistance) {
        client.method_1483().method_4873(new class_1109(sound, category, volume, pitch, field_9229, false, 0,
                class_1113.class_1114.field_5476, x, y, z, false));
    }
}
