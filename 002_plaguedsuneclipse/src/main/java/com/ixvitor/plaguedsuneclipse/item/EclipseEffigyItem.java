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

/**
 * Server-side ritual trigger: checks Overworld, cooldown and surface, then starts the Neepmeat
 * prelude or, failing that, broadcasts the ritual.
 */
public final class EclipseEffigyItem extends class_1792 implements GeoItem {
	// Cooldown between uses: 200 ticks (10 seconds).
	private static final int COOLDOWN_TICKS = 200;

	// Ritual duration and lock delay.
	private static final int ANIMATION_TICKS = 300;
	private static final int LOCK_DELAY_TICKS = 40;

	private static final RawAnimation PULSE = RawAnimation.begin().thenLoop("pulse");

	private final AnimatableInstanceCache geckoCache = GeckoLibUtil.createInstanceCache(this);
	private final Supplier<Object> geckoRenderProvider = GeoItem.makeRenderer(this);

	public EclipseEffigyItem(class_1792.class_1793 settings) {
		super(settings);
	}

	/** GeckoLib registration hook (server-safe). */
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// A transition length of 0 switches straight into the looping pulse.
		controllers.add(new AnimationController<>(this, "controller", 0, state -> {
			// Loop the pulse animation forever.
			state.setAndContinue(PULSE);
			return PlayState.CONTINUE;
		}));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return geckoCache;
	}

	/**
	 * Server-safe signature (do NOT reference client-only GeckoLib types in this signature).
	 */
	public void createRenderer(Consumer<Object> consumer) {
		// Client-only: dispatch to the dedicated RenderProvider implementation.
		try {
			// The provider is looked up by name so this class never links client-only types. On a
			// server the lookup fails, falls back to RenderProvider.DEFAULT, and as a last resort
			// passes null.
			Object provider = Class.forName("com.ixvitor.plaguedsuneclipse.client.render.item.EclipseEffigyRenderProvider")
					.getConstructor()
					.newInstance();
			consumer.accept(provider);
		} catch (ReflectiveOperationException ignored) {
			// On a dedicated server, fall back — the renderer does not exist on the server.
			try {
				Object providerDefault = Class.forName("software.bernie.geckolib.animatable.client.RenderProvider").getField("DEFAULT")
						.get(null);
				consumer.accept(providerDefault);
			} catch (ReflectiveOperationException ignored2) {
				// Nothing more we can do on the server.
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
			// Handled on the server; item cooldowns prevent spamming.
			return class_1271.method_22427(stack);
		}

		if (!(user instanceof class_3222 sp)) {
			return class_1271.method_22430(stack);
		}

		if (!(world instanceof class_3218 sw)) {
			return class_1271.method_22430(stack);
		}

		if (!class_1937.field_25179.equals(sw.method_27983())) {
			sp.method_7353(class_2561.method_43470("[Plagued Sun Eclipse] The Eclipse Effigy only works in the Overworld."), false);
			return class_1271.method_22431(stack);
		}

		// Cooldown to prevent spam.
		if (sp.method_7357().method_7904(this)) {
			return class_1271.method_22431(stack);
		}
		// The cooldown is set before the surface check and the broadcast, so a rejected surface or
		// a no-client result still costs the 200 ticks. The wrong-dimension check above does not.
		sp.method_7357().method_7906(this, COOLDOWN_TICKS);

		// Require being on the surface (must not be underground while using it).
		int bx = class_3532.method_15357(sp.method_23317());
		int bz = class_3532.method_15357(sp.method_23321());
		int topY = sw.method_8624(class_2902.class_2903.field_13202, bx, bz);
		int playerFeetY = class_3532.method_15357(sp.method_23318());
		// Feet may sit one block below the heightmap top. For example, with topY 64, feet at 63 or
		// higher pass and 62 is rejected.
		if (playerFeetY < topY - 1) {
			sp.method_7353(class_2561.method_43470("[Plagued Sun Eclipse] You must be on the surface to use the Eclipse Effigy."), false);
			return class_1271.method_22431(stack);
		}

		// The anchor is centered on the column at topY, not at the player. For example, bx 10, bz
		// -3, topY 64 gives (10.5, 64.5, -2.5).
		class_243 anchor = new class_243(bx + 0.5, topY + 0.5, bz + 0.5);

		// Apply the sunscreen once for this ritual.
		try {
			// Lasts 40 ticks past the 300-tick animation, 340 in total. Any error is swallowed so
			// the ritual still starts.
			EclipseSync.applySolarApocalypseSunscreenOnce(sp, ANIMATION_TICKS + 40);
		} catch (Throwable ignored) {
		}

		// Try starting the Neepmeat prelude first.
		int sent = NeepMeatCompat.tryStartPrelude(sp.method_5682(), anchor,
				ANIMATION_TICKS, LOCK_DELAY_TICKS, (byte) 0, -1.0);

		// Fallback: if prelude wasn't available, cast the ritual directly.
		if (sent <= 0) {
			// Runs only when the prelude reached no client, so at most one of the two is sent.
			sent = EclipseSync.broadcastEclipseRitual(sp.method_5682(), anchor,
					ANIMATION_TICKS, LOCK_DELAY_TICKS, (byte) 0, -1.0);
		}

		if (sent <= 0) {
			sp.method_7353(class_2561.method_43470(
					"[Plagued Sun Eclipse] No clients available to receive the ritual (do they have Plagued Sun Eclipse installed?)"), false);
			return class_1271.method_22431(stack);
		}

		PseDebugText.send(sp,
				class_2561.method_43470("[Plagued Sun Eclipse] Started eclipse ritual for " + sent + " client(s)."),
				false);
		return class_1271.method_22428(stack);
	}
}
