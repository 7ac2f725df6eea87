// Stand-in for Minecraft 1.20.1 PlayerEntity (intermediary class_1657).
package net.minecraft;

import java.util.UUID;

import host.Out;

/** A player: name, inventory (hands come from it), item cooldowns, creative mode, chat. */
public abstract class class_1657 extends class_1309 {
    private final String name;
    private final class_1661 inventory = new class_1661();
    private final class_1796 cooldowns = new class_1796();
    private boolean creative;

    protected class_1657(class_1937 world, String name, UUID uuid) {
        super(class_1299.hostPlayer, world);
        this.name = name;
        hostSetUuid(uuid);
    }

    /** The offline-mode UUID of a player name. */
    public static UUID hostOfflineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public String hostName() {
        return name;
    }

    @Override
    public String method_5820() {
        return name;
    }

    /** sendMessage(text, overlay): shown in chat. */
    public void method_7353(class_2561 message, boolean overlay) {
        Out.chat(message.getString());
    }

    /** getItemCooldownManager. */
    public class_1796 method_7357() {
        return cooldowns;
    }

    /** isCreative. */
    public boolean method_7337() {
        return creative;
    }

    public void hostSetCreative(boolean creative) {
        this.creative = creative;
    }

    /** getInventory. */
    public class_1661 method_31548() {
        return inventory;
    }

    @Override
    public class_1799 method_5998(class_1268 hand) {
        return hand.ordinal() == 0 ? inventory.hostMainHandStack() : inventory.method_5438(class_1661.OFF_HAND_SLOT);
    }

    @Override
    public void hostSetStackInHand(class_1268 hand, class_1799 stack) {
        inventory.hostSetStack(hand.ordinal() == 0 ? inventory.hostSelectedSlot : class_1661.OFF_HAND_SLOT, stack);
    }

    /** dropItem(stack, retainOwnership): throws the stack in front of the player; null for an empty stack. */
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        class_1542 item = class_1542.hostCreate(method_37908(), method_23317(), method_23318() + method_5751() - 0.3,
                method_23321(), stack);
        double yawRad = Math.toRadians(method_36454());
        item.method_18799(new class_243(-Math.sin(yawRad) * 0.3, 0.1, Math.cos(yawRad) * 0.3));
        method_37908().method_8649(item);
        return item;
    }

    /** Creative players take no damage. */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (creative) {
            return false;
        }
        return super.method_5643(source, amount);
    }

    @Override
    protected class_3419 hostSoundCategory() {
        return class_3419.field_15248;
    }

    /** eatFood: the stack is eaten (one item used up unless creative). */
    @Override
    public class_1799 method_18866(class_1937 world, class_1799 stack) {
        return super.method_18866(world, stack);
    }

    /** A player who dies is told so and starts again at the world spawn. */
    @Override
    protected void hostOnDeath() {
        Out.chat(name + " died");
        hostRevive();
        hostRespawn();
    }

    /** Puts the player back at spawn after death. */
    protected void hostRespawn() {
        class_2338 spawn = method_37908().method_43126();
        method_23327(spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5);
    }

    @Override
    public void hostTick() {
        super.hostTick();
        cooldowns.hostTick();
    }
}
