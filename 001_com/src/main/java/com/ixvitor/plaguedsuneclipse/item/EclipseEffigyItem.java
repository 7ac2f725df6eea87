package com.ixvitor.plaguedsuneclipse.item;

import com.ixvitor.plaguedsuneclipse.compat.NeepMeatCompat;
import com.ixvitor.plaguedsuneclipse.server.EclipseSync;
import com.ixvitor.plaguedsuneclipse.util.PseDebugText;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class EclipseEffigyItem extends class_1792 implements GeoItem {
    private static final int COOLDOWN_TICKS = 200; // 10 seconds per player
    private static final int ANIMATION_TICKS = 200 + 100;
    private static final int LOCK_DELAY_TICKS = 40;

    private static final RawAnimation PULSE = RawAnimation.begin().thenLoop("pulse");

    private final AnimatableInstanceCache geckoCache = GeckoLibUtil.createInstanceCache(this);
    private final Supplier<Object> geckoRenderProvider = GeoItem.makeRenderer(this);

    public EclipseEffigyItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "controller", 0, state -> {
            state.setAndContinue(PULSE);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geckoCache;
    }

    public void createRenderer(Consumer<Object> consumer) {
        try {
            Object renderProvider = Class.forName("com.ixvitor.plaguedsuneclipse.client.render.item.EclipseEffigyRenderProvider")
                    .getConstructor()
                    .newInstance();
            consumer.accept(renderProvider);
        } catch (ReflectiveOperationException e) {
            // Custom render provider unavailable; fall back to GeckoLib's default one.
            try {
                Object defaultProvider = Class.forName("software.bernie.geckolib.animatable.client.RenderProvider")
                        .getField("DEFAULT")
                        .get(null);
                consumer.accept(defaultProvider);
            } catch (ReflectiveOperationException ignored) {
                consumer.accept(null);
            }
        }
    }

    @Override
    public Supplier<Object> getRenderProvider() {
        return geckoRenderProvider;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);

        if (world.field_9236) {
            return class_1271.method_22427(stack);
        }

        if (!(user instanceof class_3222 serverPlayer)) {
            return class_1271.method_22430(stack);
        }

        if (!(world instanceof class_3218 serverWorld)) {
            return class_1271.method_22430(stack);
        }

        if (!class_1937.field_25179.equals(serverWorld.method_27983())) {
            serverPlayer.method_7353(class_2561.method_43470("[Plagued Sun Eclipse] The Eclipse Effigy only works in the Overworld."), false);
            return class_1271.method_22431(stack);
        }

        if (serverPlayer.method_7357().method_7904(this)) {
            return class_1271.method_22431(stack);
        }

        serverPlayer.method_7357().method_7906(this, COOLDOWN_TICKS);

        // Require being on the surface to use.
        int bx = class_3532.method_15357(serverPlayer.method_23317());
        int bz = class_3532.method_15357(serverPlayer.method_23321());
        int topY = serverWorld.method_8624(class_2902.class_2903.field_13202, bx, bz);
        int playerFeetY = class_3532.method_15357(serverPlayer.method_23318());
        if (playerFeetY < (topY - 1)) {
            serverPlayer.method_7353(class_2561.method_43470("[Plagued Sun Eclipse] You must be on the surface to use the Eclipse Effigy."), false);
            return class_1271.method_22431(stack);
        }

        class_243 origin = new class_243(bx + 0.5, (double) topY + 0.5, bz + 0.5);

        int preludeRecipients = NeepMeatCompat.tryStartPrelude(
                serverPlayer.method_5682(),
                origin,
                ANIMATION_TICKS,
                LOCK_DELAY_TICKS,
                (byte) 0,
                -1.0
        );
        int recipients;
        if (preludeRecipients > 0) {
            // The NeepMeat compat path started the ritual.
            recipients = preludeRecipients;
        } else {
            // Otherwise broadcast the ritual directly.
            recipients = EclipseSync.broadcastEclipseRitual(
                    serverPlayer.method_5682(),
                    origin,
                    ANIMATION_TICKS,
                    LOCK_DELAY_TICKS,
                    (byte) 0,
                    -1.0
            );
        }

        if (recipients <= 0) {
            serverPlayer.method_7353(class_2561.method_43470("[Plagued Sun Eclipse] No clients available to receive the ritual (do they have Plagued Sun Eclipse installed?)"), false);
            return class_1271.method_22431(stack);
        }

        PseDebugText.send(
                serverPlayer,
                class_2561.method_43470("[Plagued Sun Eclipse] Started eclipse ritual for " + recipients + " client(s)."),
                false
        );

        return class_1271.method_22428(stack);
    }
}
