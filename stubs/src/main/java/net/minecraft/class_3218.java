// Stand-in for Minecraft 1.20.1 ServerWorld (intermediary class_3218).
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * A world on the server: persistent states, entity trackers, and a tick that advances time,
 * ticks entities and random-ticks surface blocks near players.
 */
public class class_3218 extends class_1937 implements class_5281 {
    /** Random ticks per chunk column per tick. */
    private static final int RANDOM_TICKS_PER_COLUMN = 3;
    /** Chunk radius around each player that gets random ticks. */
    private static final int RANDOM_TICK_CHUNK_RADIUS = 3;

    /** When set, gets the sounds played in server worlds (a client may play them). */
    public static HostSoundSink hostSoundSink;

    private final MinecraftServer server;
    private final class_26 persistentStateManager;
    private final class_3898 chunkStorage = new class_3898();
    private final long seed;

    public class_3218(MinecraftServer server, class_5321<class_1937> key, class_2874 dimension, long seed, Path dataDir) {
        super(key, dimension, false, seed);
        this.server = server;
        this.seed = seed;
        this.persistentStateManager = new class_26(dataDir);
        hostSetGameRules(server.hostGameRules());
    }

    /** Makes this world follow another world's clock (vanilla dimensions share the overworld's time). */
    public void hostFollowClock(class_1937 other) {
        hostShareClock(other);
    }

    @Override
    public MinecraftServer method_8503() {
        return server;
    }

    @Override
    public long method_8412() {
        return seed;
    }

    /** getPersistentStateManager. */
    public class_26 method_17983() {
        return persistentStateManager;
    }

    /** getEntity(uuid): the loaded entity or null. */
    public class_1297 method_14190(UUID uuid) {
        return hostEntity(uuid);
    }

    /** setTimeOfDay. */
    public void method_29199(long timeOfDay) {
        hostSetTimeOfDay(timeOfDay);
    }

    @Override
    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 entity : hostEntities()) {
            if (entity instanceof class_3222 player) {
                players.add(player);
            }
        }
        return players;
    }

    public class_3898 hostChunkStorage() {
        return chunkStorage;
    }

    @Override
    protected void hostOnEntityAdded(class_1297 entity) {
        chunkStorage.hostLoadEntity(entity);
    }

    @Override
    protected void hostOnEntityRemoved(class_1297 entity) {
        chunkStorage.hostUnloadEntity(entity);
    }

    @Override
    public void hostPlaySound(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {
        HostSoundSink sink = hostSoundSink;
        if (sink != null) {
            sink.play(this, x, y, z, sound, category, volume, pitch);
        }
    }

    /**
     * One world tick: the clock (only when this world owns it), every entity, then random ticks of
     * surface blocks in the chunks around the players.
     */
    public void hostTick(boolean tickTime) {
        if (tickTime) {
            hostTickTime();
        }
        for (class_1297 entity : new ArrayList<>(hostEntities())) {
            if (!entity.method_31481() && entity.method_37908() == this) {
                entity.hostTick();
            }
        }
        hostRandomTicks();
    }

    private void hostRandomTicks() {
        Set<Long> columns = new HashSet<>();
        for (class_3222 player : method_18456()) {
            int pcx = class_3532.method_15357(player.method_23317()) >> 4;
            int pcz = class_3532.method_15357(player.method_23321()) >> 4;
            for (int cx = pcx - RANDOM_TICK_CHUNK_RADIUS; cx <= pcx + RANDOM_TICK_CHUNK_RADIUS; cx++) {
                for (int cz = pcz - RANDOM_TICK_CHUNK_RADIUS; cz <= pcz + RANDOM_TICK_CHUNK_RADIUS; cz++) {
                    if (!columns.add(((long) cx << 32) | (cz & 0xFFFFFFFFL))) {
                        continue;
                    }
                    for (int i = 0; i < RANDOM_TICKS_PER_COLUMN; i++) {
                        int x = (cx << 4) + field_9229.method_43048(16);
                        int z = (cz << 4) + field_9229.method_43048(16);
                        int y = method_8624(class_2902.class_2903.field_13202, x, z) - 1;
                        if (y < method_31607()) {
                            continue;
                        }
                        class_2338 pos = new class_2338(x, y, z);
                        class_2680 state = method_8320(pos);
                        state.hostBlock().method_9514(state, this, pos, field_9229);
                    }
                }
            }
        }
    }

    /** Receives sounds played in server worlds. */
    public interface HostSoundSink {
        void play(class_3218 world, double x, double y, double z, class_3414 sound, class_3419 category, float volume,
                float pitch);
    }
}
