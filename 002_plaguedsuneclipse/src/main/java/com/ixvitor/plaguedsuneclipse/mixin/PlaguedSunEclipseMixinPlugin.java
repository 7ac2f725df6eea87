/*
 * Decides per mixin whether it is applied, based on whether an optional mod is loaded in Fabric.
 * shouldApplyMixin checks six mods in a fixed order, each first by the target class package prefix
 * and then by a word in the mixin class name. The first rule that matches returns that mod's
 * loaded status, and no later rule runs. Mixins matching no rule always apply, and the other hooks
 * are empty or return null.
 */
package com.ixvitor.plaguedsuneclipse.mixin;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Conditionally disables mixins when the corresponding optional mod is not installed.
 */
public final class PlaguedSunEclipseMixinPlugin implements IMixinConfigPlugin {
	/**
	 * These ids are passed to FabricLoader.isModLoaded, so each must equal the id that mod
	 * declares.
	 */
	private static final String MOD_ASTROCRAFT = "astrocraft";
	private static final String MOD_SOLAR_APOCALYPSE = "solar_apocalypse";
	private static final String MOD_NEEPMEAT = "neepmeat";
	private static final String MOD_FROZEN_APOCALYPSE = "frozen_apocalypse";
	private static final String MOD_EXISTENCE = "existence";
	private static final String MOD_CONTAGION = "contagion";

	@Override
	public void onLoad(String mixinPackage) {
	}

	@Override
	public String getRefMapperConfig() {
		// Null keeps the refmap named in the mixin config.
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// Gate Solar Apocalypse mixins (third-party package).
		if (targetClassName != null && targetClassName.startsWith("com.smushytaco.solar_apocalypse.")) {
			return FabricLoader.getInstance().isModLoaded(MOD_SOLAR_APOCALYPSE);
		}
		// Fallback by mixin class name.
		if (mixinClassName != null && mixinClassName.contains("solarapocalypse")) {
			return FabricLoader.getInstance().isModLoaded(MOD_SOLAR_APOCALYPSE);
		}

		// Gate Astrocraft mixins (third-party package).
		if (targetClassName != null && targetClassName.startsWith("mod.lwhrvw.astrocraft.")) {
			return FabricLoader.getInstance().isModLoaded(MOD_ASTROCRAFT);
		}
		// Name checks match substrings, so any mixin class name containing the word anywhere is
		// gated on that mod.
		if (mixinClassName != null && mixinClassName.toLowerCase().contains("astrocraft")) {
			return FabricLoader.getInstance().isModLoaded(MOD_ASTROCRAFT);
		}

		// Gate Neepmeat mixins (third-party package).
		if (targetClassName != null && targetClassName.startsWith("com.neep.")) {
			return FabricLoader.getInstance().isModLoaded(MOD_NEEPMEAT);
		}
		if (mixinClassName != null && mixinClassName.toLowerCase().contains("neepmeat")) {
			return FabricLoader.getInstance().isModLoaded(MOD_NEEPMEAT);
		}

		// Gate Frozen Apocalypse mixins (third-party package).
		if (targetClassName != null && targetClassName.startsWith("jaggwagg.frozen_apocalypse.")) {
			return FabricLoader.getInstance().isModLoaded(MOD_FROZEN_APOCALYPSE);
		}
		if (mixinClassName != null && mixinClassName.toLowerCase().contains("frozenapocalypse")) {
			return FabricLoader.getInstance().isModLoaded(MOD_FROZEN_APOCALYPSE);
		}

		// Gate Existence mixins (third-party package).
		if (targetClassName != null && targetClassName.startsWith("me.cipher.existence.")) {
			return FabricLoader.getInstance().isModLoaded(MOD_EXISTENCE);
		}
		if (mixinClassName != null && mixinClassName.toLowerCase().contains("existence")) {
			return FabricLoader.getInstance().isModLoaded(MOD_EXISTENCE);
		}

		// Gate Contagion mixins (third-party package).
		if (targetClassName != null && targetClassName.startsWith("net.petemc.contagion.")) {
			return FabricLoader.getInstance().isModLoaded(MOD_CONTAGION);
		}
		if (mixinClassName != null && mixinClassName.toLowerCase().contains("contagion")) {
			return FabricLoader.getInstance().isModLoaded(MOD_CONTAGION);
		}

		// Reached when no rule matched, so mixins for the mod's own or other classes apply without
		// condition.
		return true;
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		// Null adds no mixins beyond those listed in the mixin config.
		return null;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}
}
