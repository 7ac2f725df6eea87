// Stand-in for Minecraft 1.20.1 Entity (intermediary class_1297).
package net.minecraft;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

/**
 * An entity: position, velocity, angles, age, command tags, custom name, fire and removal.
 * {@link #hostTick()} ages it and, on the server, applies lava and burning.
 */
public abstract class class_1297 implements class_5568, class_1275 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /** When set, an entity it answers true for is in lava (another mod forcing it). */
    public static Predicate<class_1297> hostLavaForcer;

    /** random. */
    protected final class_5819 field_5974;
    /** age in ticks. */
    public int field_6012;

    private final class_1299<?> type;
    private class_1937 world;
    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid;
    private double x;
    private double y;
    private double z;
    private class_243 velocity = class_243.field_1353;
    private float yaw;
    private float pitch;
    private float headYaw;
    private float bodyYaw;
    private final Set<String> commandTags = new HashSet<>();
    private class_2561 customName;
    private boolean removed;
    private int fireTicks;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        this.field_5974 = class_5819.hostCreate(System.nanoTime() ^ ((long) id << 32));
        this.uuid = UUID.randomUUID();
    }

    public class_1299<?> hostType() {
        return type;
    }

    public void hostSetUuid(UUID uuid) {
        this.uuid = uuid;
    }

    // ---------------------------------------------------------------- identity

    @Override
    public int method_5628() {
        return id;
    }

    @Override
    public UUID method_5667() {
        return uuid;
    }

    /** getEntityName: the UUID as a string (players: their name). */
    public String method_5820() {
        return uuid.toString();
    }

    /** getWorld. */
    public class_1937 method_37908() {
        return world;
    }

    public void hostSetWorld(class_1937 world) {
        this.world = world;
    }

    /** getServer. */
    public MinecraftServer method_5682() {
        return world == null ? null : world.method_8503();
    }

    /** getDamageSources. */
    public class_8109 method_48923() {
        return world.hostDamageSources();
    }

    // ---------------------------------------------------------------- position and motion

    /** getPos. */
    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    /** getX. */
    public double method_23317() {
        return x;
    }

    /** getY. */
    public double method_23318() {
        return y;
    }

    /** getZ. */
    public double method_23321() {
        return z;
    }

    /** setPos. */
    public void method_23327(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** refreshPositionAndAngles. */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_23327(x, y, z);
        method_36456(yaw);
        method_36457(pitch);
    }

    @Override
    public class_2338 method_24515() {
        return new class_2338(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
    }

    /** getVelocity. */
    public class_243 method_18798() {
        return velocity;
    }

    /** setVelocity. */
    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    /** getYaw. */
    public float method_36454() {
        return yaw;
    }

    /** getPitch. */
    public float method_36455() {
        return pitch;
    }

    /** setYaw. */
    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    /** setPitch. */
    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    /** setHeadYaw. */
    public void method_5847(float headYaw) {
        this.headYaw = headYaw;
    }

    public float hostHeadYaw() {
        return headYaw;
    }

    /** setBodyYaw. */
    public void method_5636(float bodyYaw) {
        this.bodyYaw = bodyYaw;
    }

    public float hostBodyYaw() {
        return bodyYaw;
    }

    /** getStandingEyeHeight. */
    public float method_5751() {
        return type.hostEyeHeight();
    }

    /** The entity's box: its type's width around x/z, its height up from y. */
    public class_238 hostBoundingBox() {
        double w = type.hostWidth() / 2.0;
        return new class_238(x - w, y, z - w, x + w, y + type.hostHeight(), z + w);
    }

    // ---------------------------------------------------------------- tags and name

    /** getCommandTags (mutable). */
    public Set<String> method_5752() {
        return commandTags;
    }

    /** addCommandTag: false when already there or 1024 tags are reached. */
    public boolean method_5780(String tag) {
        return commandTags.size() < 1024 && commandTags.add(tag);
    }

    /** removeScoreboardTag (removeCommandTag). */
    public boolean method_5738(String tag) {
        return commandTags.remove(tag);
    }

    @Override
    public class_2561 method_5797() {
        return customName;
    }

    @Override
    public boolean method_16914() {
        return customName != null;
    }

    /** setCustomName. */
    public void method_5665(class_2561 name) {
        this.customName = name;
    }

    /** setCustomNameVisible. */
    public void method_5880(boolean visible) {
    }

    // ---------------------------------------------------------------- removal

    /** discard: removes the entity from its world. */
    public void method_31472() {
        if (removed) {
            return;
        }
        removed = true;
        if (world != null) {
            world.hostRemoveEntity(this);
        }
    }

    /** isRemoved. */
    public boolean method_31481() {
        return removed;
    }

    // ---------------------------------------------------------------- fire, lava, damage

    /** getFireTicks. */
    public int method_20802() {
        return fireTicks;
    }

    public void hostSetFireTicks(int ticks) {
        this.fireTicks = ticks;
    }

    /** setOnFireFor(seconds): fire for seconds*20 ticks, unless already burning longer. */
    public void method_5639(int seconds) {
        int ticks = seconds * 20;
        if (fireTicks < ticks) {
            fireTicks = ticks;
        }
    }

    /** isInLava: touching a lava block, or forced by {@link #hostLavaForcer}. */
    public boolean method_5771() {
        if (method_5861(class_3486.field_15518) > 0.0) {
            return true;
        }
        Predicate<class_1297> forcer = hostLavaForcer;
        return forcer != null && forcer.test(this);
    }

    /** getFluidHeight(tag): how deep the entity's feet are in that fluid (only lava exists here). */
    public double method_5861(class_6862<?> tag) {
        if (world == null || !class_3486.field_15518.equals(tag)) {
            return 0.0;
        }
        class_2248 lava = lavaBlock();
        if (lava == null) {
            return 0.0;
        }
        double w = type.hostWidth() / 2.0;
        int minX = class_3532.method_15357(x - w);
        int maxX = class_3532.method_15357(x + w - 1.0E-7);
        int minY = class_3532.method_15357(y);
        int maxY = class_3532.method_15357(y + type.hostHeight() - 1.0E-7);
        int minZ = class_3532.method_15357(z - w);
        int maxZ = class_3532.method_15357(z + w - 1.0E-7);
        double height = 0.0;
        for (int bx = minX; bx <= maxX; bx++) {
            for (int by = minY; by <= maxY; by++) {
                for (int bz = minZ; bz <= maxZ; bz++) {
                    if (world.hostBlockAt(bx, by, bz).method_27852(lava)) {
                        double surface = by + 8.0 / 9.0;
                        if (surface > y) {
                            height = Math.max(height, surface - y);
                        }
                    }
                }
            }
        }
        return height;
    }

    private static class_2248 lavaBlock() {
        class_2960 id = new class_2960("minecraft", "lava");
        return class_7923.field_41175.method_10250(id) ? class_7923.field_41175.method_10223(id) : null;
    }

    /** damage: a plain entity takes no damage. */
    public boolean method_5643(class_1282 source, float amount) {
        return false;
    }

    /** One tick: age, then (server side) lava sets the entity on fire and hurts it, fire burns it each second. */
    public void hostTick() {
        field_6012++;
        if (world == null || world.field_9236 || removed) {
            return;
        }
        boolean inLava = method_5771();
        if (inLava) {
            method_5639(15);
            method_5643(method_48923().hostLava(), 4.0F);
        }
        if (fireTicks > 0) {
            if (fireTicks % 20 == 0 && !inLava) {
                method_5643(method_48923().hostOnFire(), 1.0F);
            }
            fireTicks--;
        }
    }
}
