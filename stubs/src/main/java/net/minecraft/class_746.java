// Stand-in for Minecraft 1.20.1 ClientPlayerEntity (intermediary class_746).
package net.minecraft;

import java.util.ArrayList;

/**
 * The client's player: a mirror of the server player, refreshed every client tick (position, rotation,
 * velocity, hands, status effects, health, fire, creative mode). Messages sent to it print in chat.
 */
public class class_746 extends class_1657 {
    private final class_3222 serverPlayer;

    public class_746(class_638 world, class_3222 serverPlayer) {
        super(world, serverPlayer.hostName(), serverPlayer.method_5667());
        this.serverPlayer = serverPlayer;
        hostMirror();
    }

    /** Copies the server player's state. */
    public void hostMirror() {
        class_3222 s = serverPlayer;
        method_23327(s.method_23317(), s.method_23318(), s.method_23321());
        method_36456(s.method_36454());
        method_36457(s.method_36455());
        method_5847(s.hostHeadYaw());
        method_5636(s.hostBodyYaw());
        method_18799(s.method_18798());
        field_6012 = s.field_6012;
        hostSetHealth(s.method_6032());
        hostSetFireTicks(s.method_20802());
        hostSetCreative(s.method_7337());
        for (class_1268 hand : class_1268.values()) {
            hostSetStackInHand(hand, s.method_5998(hand));
        }
        for (class_1293 effect : new ArrayList<>(hostStatusEffects())) {
            hostRemoveStatusEffect(effect.hostType());
        }
        for (class_1293 effect : s.hostStatusEffects()) {
            method_6092(effect);
        }
    }

    /** The client player is moved by the server, never by its own tick. */
    @Override
    public void hostTick() {
    }
}
