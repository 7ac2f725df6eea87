// Stand-in for Minecraft 1.20.1 ServerPlayerEntity (intermediary class_3222).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;

/** A player on the server: connection, op level, and the host's use / teleport / status actions. */
public class class_3222 extends class_1657 {
    /** networkHandler. */
    public class_3244 field_13987;
    private final MinecraftServer server;
    private int opLevel;

    public class_3222(MinecraftServer server, class_3218 world, String name, int opLevel) {
        super(world, name, hostOfflineUuid(name));
        this.server = server;
        this.opLevel = opLevel;
        this.field_13987 = new class_3244(this);
    }

    /** The server world the player is in. */
    public class_3218 hostServerWorld() {
        return (class_3218) method_37908();
    }

    /** The command source of this player (its op level, position and world). */
    public class_2168 hostCommandSource() {
        return new class_2168(server, this, opLevel);
    }

    // ---------------------------------------------------------------- host actions

    /** Right-click with the item in a hand: Item.use, and the resulting stack goes back into the hand. */
    public void hostUse(class_1268 hand) {
        class_1799 stack = method_5998(hand);
        if (stack.method_7960() || method_7357().method_7904(stack.method_7909())) {
            return;
        }
        int count = stack.hostCount();
        class_1271<class_1799> result = stack.method_7909().method_7836(method_37908(), this, hand);
        class_1799 out = result == null ? stack : result.hostValue();
        if (out == null) {
            return;
        }
        if (out != stack || out.hostCount() != count) {
            hostSetStackInHand(hand, out.method_7960() ? class_1799.field_8037 : out);
        } else if (stack.method_7960()) {
            hostSetStackInHand(hand, class_1799.field_8037);
        }
    }

    /** Uses the main hand item on a block face (a block item places its block). */
    public void hostUseOn(class_2338 pos, class_2350 side) {
        class_1268 hand = class_1268.field_5808;
        class_1799 stack = method_5998(hand);
        if (stack.method_7960() || method_7357().method_7904(stack.method_7909())) {
            return;
        }
        stack.method_7909().hostUseOnBlock(new class_1750(method_37908(), this, stack, pos, side));
        if (stack.method_7960()) {
            hostSetStackInHand(hand, class_1799.field_8037);
        }
    }

    /** Moves the player, into another world if needed. */
    public void hostTeleport(class_3218 world, double x, double y, double z) {
        class_1937 old = method_37908();
        if (old != world) {
            old.hostRemoveEntity(this);
            method_23327(x, y, z);
            world.method_8649(this);
        } else {
            method_23327(x, y, z);
        }
    }

    @Override
    protected void hostRespawn() {
        class_3218 overworld = server.method_30002();
        class_2338 spawn = overworld.method_43126();
        hostTeleport(overworld, spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5);
    }

    /** Position, dimension, health, fire, effects and hands, one per line. */
    public String hostStatus() {
        List<String> lines = new ArrayList<>();
        class_3218 world = hostServerWorld();
        lines.add(String.format(Locale.ROOT, "Position: %.2f %.2f %.2f", method_23317(), method_23318(), method_23321()));
        lines.add("Dimension: " + world.hostDimensionId());
        lines.add(String.format(Locale.ROOT, "Health: %.1f/%.1f", method_6032(), hostMaxHealth()));
        lines.add("Fire ticks: " + method_20802());
        List<String> effects = new ArrayList<>();
        for (class_1293 effect : hostStatusEffects()) {
            class_2960 id = class_7923.field_41174.method_10221(effect.hostEffect());
            effects.add((id == null ? "?" : id.toString()) + " (amplifier " + effect.hostAmplifier() + ", "
                    + effect.hostDuration() + " ticks)");
        }
        lines.add("Effects: " + (effects.isEmpty() ? "none" : String.join(", ", effects)));
        lines.add("Main hand: " + describe(method_6047()));
        lines.add("Off hand: " + describe(method_6079()));
        return String.join("\n", lines);
    }

    private static String describe(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "empty";
        }
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        return stack.hostCount() + "x " + (id == null ? "?" : id.toString());
    }
}
