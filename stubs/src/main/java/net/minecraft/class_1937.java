// Stand-in for Minecraft 1.20.1 World (intermediary class_1937).
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

/**
 * A world: a flat generated layout with changed blocks kept in a map over it, a clock, weather,
 * game rules and an entity list.
 * Overworld layout: bedrock at y=-64, dirt at -63..-62, grass at -61, air above (surface y=-60).
 * Nether layout: bedrock at y=0, netherrack at 1..31, air above (surface y=32).
 */
public abstract class class_1937 implements class_1936 {
    /** OVERWORLD. */
    public static final class_5321<class_1937> field_25179 = key("overworld");
    /** The nether's key. */
    public static final class_5321<class_1937> hostNetherKey = key("the_nether");

    /** isClient. */
    public final boolean field_9236;
    /** random. */
    public final class_5819 field_9229;

    private final class_5321<class_1937> registryKey;
    private final class_2874 dimension;
    private final String hostId;
    private HostBlocks blocks;
    private class_2338 spawnPos;
    private HostClock clock = new HostClock();
    private class_1928 gameRules = new class_1928();
    private final class_8109 damageSources = new class_8109();
    private boolean raining;
    private final List<class_1297> entities = new ArrayList<>();
    private final Map<UUID, class_1297> entitiesByUuid = new HashMap<>();

    protected class_1937(class_5321<class_1937> registryKey, class_2874 dimension, boolean isClient, long seed) {
        this.registryKey = registryKey;
        this.dimension = dimension;
        this.field_9236 = isClient;
        this.field_9229 = class_5819.hostCreate(seed ^ System.nanoTime());
        this.hostId = field_25179.equals(registryKey) ? "minecraft:overworld" : "minecraft:the_nether";
        this.blocks = new HostBlocks(!field_25179.equals(registryKey));
    }

    private static class_5321<class_1937> key(String path) {
        return class_5321.hostOf(new class_2960("minecraft", "dimension"), new class_2960("minecraft", path));
    }

    /** The dimension id, e.g. {@code minecraft:overworld}. */
    public String hostDimensionId() {
        return hostId;
    }

    // ---------------------------------------------------------------- blocks

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return hostBlockAt(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    public class_2680 hostBlockAt(int x, int y, int z) {
        if (y < method_31607() || y >= method_31600()) {
            return HostBlocks.state("air");
        }
        return blocks.get(x, y, z);
    }

    @Override
    public boolean method_8501(class_2338 pos, class_2680 state) {
        int y = pos.method_10264();
        if (y < method_31607() || y >= method_31600() || state == null) {
            return false;
        }
        return blocks.set(pos.method_10263(), y, pos.method_10260(), state);
    }

    /** Makes this world read and write the same blocks as another world (a client world mirroring a server world). */
    public void hostShareBlocks(class_1937 other) {
        this.blocks = other.blocks;
    }

    @Override
    public int method_31607() {
        return dimension.hostMinY();
    }

    @Override
    public int method_31600() {
        return dimension.hostMinY() + dimension.hostHeight();
    }

    @Override
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        for (int y = Math.min(blocks.scanTop(x, z), method_31600() - 1); y >= method_31607(); y--) {
            if (heightmap.hostCounts(blocks.get(x, y, z))) {
                return y + 1;
            }
        }
        return method_31607();
    }

    @Override
    public boolean method_8311(class_2338 pos) {
        if (!dimension.comp_642()) {
            return false;
        }
        return pos.method_10264() + 1 >= method_8624(class_2902.class_2903.field_13202, pos.method_10263(), pos.method_10260());
    }

    /** getSpawnPos: the surface at x=0, z=0 as it was when first asked (it stays put). */
    public class_2338 method_43126() {
        if (spawnPos == null) {
            spawnPos = new class_2338(0, method_8624(class_2902.class_2903.field_13202, 0, 0), 0);
        }
        return spawnPos;
    }

    /** Chunks within 10 of spawn and within 8 of a player in this world are loaded. */
    @Override
    public boolean method_8393(int chunkX, int chunkZ) {
        if (Math.abs(chunkX) <= 10 && Math.abs(chunkZ) <= 10) {
            return true;
        }
        for (class_1657 player : method_18456()) {
            int px = class_3532.method_15357(player.method_23317()) >> 4;
            int pz = class_3532.method_15357(player.method_23321()) >> 4;
            if (Math.abs(chunkX - px) <= 8 && Math.abs(chunkZ - pz) <= 8) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- dimension, time, weather, rules

    @Override
    public class_2874 method_8597() {
        return dimension;
    }

    /** getRegistryKey. */
    public class_5321<class_1937> method_27983() {
        return registryKey;
    }

    @Override
    public boolean method_8608() {
        return field_9236;
    }

    @Override
    public MinecraftServer method_8503() {
        return null;
    }

    /** getTime: game ticks since the world was made. */
    public long method_8510() {
        return clock.time;
    }

    /** getTimeOfDay (not taken modulo 24000). */
    public long method_8532() {
        return clock.timeOfDay;
    }

    @Override
    public long hostLunarTime() {
        return clock.timeOfDay;
    }

    public void hostSetTimeOfDay(long timeOfDay) {
        clock.timeOfDay = timeOfDay;
    }

    public void hostSetTime(long time) {
        clock.time = time;
    }

    /** Makes this world use another world's clock (the nether follows the overworld's time). */
    protected void hostShareClock(class_1937 other) {
        this.clock = other.clock;
    }

    /** One tick of the clock: time always, time of day when DO_DAYLIGHT_CYCLE is on. */
    protected void hostTickTime() {
        clock.time++;
        if (gameRules.method_8355(class_1928.field_19396)) {
            clock.timeOfDay++;
        }
    }

    /** isDay: the sun is above the horizon (with a short twilight) in a dimension with sky light. */
    public boolean method_8530() {
        if (!dimension.comp_642() || dimension.hostFixedTime() >= 0) {
            return false;
        }
        double sunHeight = Math.cos(2.0 * Math.PI * method_30274(1.0F));
        return sunHeight > -0.1;
    }

    /** isRaining. */
    public boolean method_8419() {
        return raining;
    }

    public void hostSetRaining(boolean raining) {
        this.raining = raining;
    }

    /** getGameRules. */
    public class_1928 method_8450() {
        return gameRules;
    }

    public void hostSetGameRules(class_1928 gameRules) {
        this.gameRules = gameRules;
    }

    /** The damage sources of this world. */
    public class_8109 hostDamageSources() {
        return damageSources;
    }

    // ---------------------------------------------------------------- sounds

    /** playSound(x, y, z, sound, category, volume, pitch, useDistance): plays on the client only; nothing here. */
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch,
            boolean useDistance) {
    }

    /** A sound made in the world by game logic (hurt sounds); server worlds hand it on. */
    public void hostPlaySound(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    // ---------------------------------------------------------------- entities

    /** The entities in this world (the live list). */
    public List<class_1297> hostEntities() {
        return entities;
    }

    public class_1297 hostEntity(UUID uuid) {
        return entitiesByUuid.get(uuid);
    }

    @Override
    public boolean method_8649(class_1297 entity) {
        if (entity == null || entity.method_31481() || entitiesByUuid.containsKey(entity.method_5667())) {
            return false;
        }
        entity.hostSetWorld(this);
        entities.add(entity);
        entitiesByUuid.put(entity.method_5667(), entity);
        hostOnEntityAdded(entity);
        return true;
    }

    /** Takes an entity out of this world's list (removal or a change of world). */
    public void hostRemoveEntity(class_1297 entity) {
        if (entitiesByUuid.get(entity.method_5667()) == entity) {
            entitiesByUuid.remove(entity.method_5667());
            entities.remove(entity);
            hostOnEntityRemoved(entity);
        }
    }

    protected void hostOnEntityAdded(class_1297 entity) {
    }

    protected void hostOnEntityRemoved(class_1297 entity) {
    }

    @Override
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> result = new ArrayList<>();
        for (class_1297 entity : new ArrayList<>(hostEntities())) {
            if (entity == except || entity.method_31481()) {
                continue;
            }
            if (box.hostIntersects(entity.hostBoundingBox()) && (predicate == null || predicate.test(entity))) {
                result.add(entity);
            }
        }
        return result;
    }

    @Override
    public List<? extends class_1657> method_18456() {
        List<class_1657> players = new ArrayList<>();
        for (class_1297 entity : hostEntities()) {
            if (entity instanceof class_1657 player) {
                players.add(player);
            }
        }
        return players;
    }

    /** time and time of day, shared by the server's worlds. */
    private static final class HostClock {
        long time;
        long timeOfDay;
    }

    /** The generated layout and the blocks changed over it. */
    private static final class HostBlocks {
        private static final Map<String, class_2680> STATES = new LinkedHashMap<>();

        private final boolean nether;
        private final Map<Long, class_2680> changed = new HashMap<>();
        private final Map<Long, Integer> columnTop = new HashMap<>();

        HostBlocks(boolean nether) {
            this.nether = nether;
        }

        static class_2680 state(String id) {
            class_2680 state = STATES.get(id);
            if (state == null) {
                state = class_7923.field_41175.method_10223(new class_2960("minecraft", id)).method_9564();
                STATES.put(id, state);
            }
            return state;
        }

        class_2680 generated(int y) {
            if (nether) {
                return y == 0 ? state("bedrock") : y >= 1 && y <= 31 ? state("netherrack") : state("air");
            }
            if (y == -64) {
                return state("bedrock");
            }
            if (y == -63 || y == -62) {
                return state("dirt");
            }
            return y == -61 ? state("grass_block") : state("air");
        }

        int generatedTop() {
            return nether ? 31 : -61;
        }

        class_2680 get(int x, int y, int z) {
            class_2680 state = changed.get(key(x, y, z));
            return state != null ? state : generated(y);
        }

        boolean set(int x, int y, int z, class_2680 state) {
            class_2680 old = get(x, y, z);
            if (old == state) {
                return false;
            }
            changed.put(key(x, y, z), state);
            columnTop.merge(column(x, z), y, Math::max);
            return true;
        }

        /** The highest y that can hold a non-generated block in this column. */
        int scanTop(int x, int z) {
            Integer top = columnTop.get(column(x, z));
            return top == null ? generatedTop() : Math.max(top, generatedTop());
        }

        private static long key(int x, int y, int z) {
            return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
        }

        private static long column(int x, int z) {
            return ((long) x << 32) | (z & 0xFFFFFFFFL);
        }
    }
}
