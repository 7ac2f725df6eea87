// Stand-in for Minecraft 1.20.1 LivingEntity (intermediary class_1309).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entity with health, status effects and two hands. Damage is taken with a half-second
 * cooldown (a stronger hit during it takes only the difference), plays the hurt sound, and
 * health at 0 means death.
 */
public abstract class class_1309 extends class_1297 {
    private float health;
    private float maxHealth = 20.0F;
    private final Map<class_1291, class_1293> effects = new LinkedHashMap<>();
    private final class_1799[] hands = {class_1799.field_8037, class_1799.field_8037};
    private int timeUntilRegen;
    private float lastDamageTaken;
    private boolean dead;

    protected class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
        this.health = maxHealth;
    }

    // ---------------------------------------------------------------- health

    /** getHealth. */
    public float method_6032() {
        return health;
    }

    public void hostSetHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, maxHealth));
    }

    public float hostMaxHealth() {
        return maxHealth;
    }

    /** getRandom. */
    public class_5819 method_6051() {
        return field_5974;
    }

    /** damage: server side only, not when dead or for nothing. */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (method_37908().field_9236 || dead || method_31481() || amount <= 0.0F) {
            return false;
        }
        if (timeUntilRegen > 10) {
            if (amount <= lastDamageTaken) {
                return false;
            }
            hostApplyDamage(amount - lastDamageTaken);
            lastDamageTaken = amount;
        } else {
            lastDamageTaken = amount;
            timeUntilRegen = 20;
            hostApplyDamage(amount);
            class_3414 sound = method_6011(source);
            if (sound != null) {
                method_37908().hostPlaySound(method_23317(), method_23318(), method_23321(), sound, hostSoundCategory(),
                        1.0F, 1.0F);
            }
        }
        if (health <= 0.0F) {
            dead = true;
            hostOnDeath();
        }
        return true;
    }

    protected void hostApplyDamage(float amount) {
        health = Math.max(0.0F, health - amount);
    }

    protected class_3419 hostSoundCategory() {
        return class_3419.field_15250;
    }

    /** getHurtSound. */
    protected class_3414 method_6011(class_1282 source) {
        return class_3417.field_14940;
    }

    /** Death: the entity is removed. */
    protected void hostOnDeath() {
        method_31472();
    }

    /** Brings a dead entity back to full health with no fire and no effects. */
    protected void hostRevive() {
        dead = false;
        health = maxHealth;
        timeUntilRegen = 0;
        lastDamageTaken = 0.0F;
        hostSetFireTicks(0);
        effects.clear();
    }

    // ---------------------------------------------------------------- status effects

    /** addStatusEffect: a new effect is added; a stronger or (same strength) longer one upgrades the old. */
    public boolean method_6092(class_1293 effect) {
        class_1293 old = effects.get(effect.hostEffect());
        if (old == null) {
            effects.put(effect.hostEffect(), effect);
            return true;
        }
        return old.hostUpgrade(effect);
    }

    /** hasStatusEffect. */
    public boolean method_6059(class_1291 effect) {
        return effects.containsKey(effect);
    }

    public boolean hostRemoveStatusEffect(class_1291 effect) {
        return effects.remove(effect) != null;
    }

    /** The active effects. */
    public Collection<class_1293> hostStatusEffects() {
        return Collections.unmodifiableCollection(new ArrayList<>(effects.values()));
    }

    // ---------------------------------------------------------------- hands

    /** getStackInHand. */
    public class_1799 method_5998(class_1268 hand) {
        return hands[hand.ordinal()];
    }

    public void hostSetStackInHand(class_1268 hand, class_1799 stack) {
        hands[hand.ordinal()] = stack == null ? class_1799.field_8037 : stack;
    }

    /** getMainHandStack. */
    public class_1799 method_6047() {
        return method_5998(class_1268.field_5808);
    }

    /** getOffHandStack. */
    public class_1799 method_6079() {
        return method_5998(class_1268.field_5810);
    }

    // ---------------------------------------------------------------- eating

    /** eatFood: one item of the stack is eaten (not by a creative player). */
    public class_1799 method_18866(class_1937 world, class_1799 stack) {
        if (!(this instanceof class_1657 player && player.method_7337())) {
            stack.method_7934(1);
        }
        return stack;
    }

    // ---------------------------------------------------------------- tick

    @Override
    public void hostTick() {
        super.hostTick();
        if (method_37908() == null || method_37908().field_9236 || method_31481()) {
            return;
        }
        if (timeUntilRegen > 0) {
            timeUntilRegen--;
        }
        Iterator<class_1293> it = effects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().hostTick()) {
                it.remove();
            }
        }
    }
}
