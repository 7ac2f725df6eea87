package com.ixvitor.plaguedsuneclipse.mixin;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Prevents mixins targeting optional content from applying if their target mod isn't present.
 *
 * Targets:
 * - com.smushytaco.solar_apocalypse.* (Solar Apocalypse)
 * - mod.lwhrvw.astrocraft.* (Astrocraft)
 * - com.neep.* (NeepMeat)
 *
 * Note: returning true keeps the mixin enabled in normal runtime. Returning false skips it.
 */
public final class PlaguedSunEclipseMixinPlugin implements IMixinConfigPlugin {

	private static final String MOD_ASTROCRAFT = "astrocraft";
	private static final String MOD_SOLAR_APOCALYPSE = "solar_apocalypse";
	private static final String MOD_NEEPMEAT = "neepmeat";

	@Override
	public void onLoad(String mixinPackage) {}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// Solar Apocalypse integration
		if (targetClassName != null && targetClassName.startsWith("com.smushytaco.solar_apocalypse.")) {
			return FabricLoader.getInstance().isModLoaded(MOD_SOLAR_APOCALYPSE);
		}
		if (mixinClassName != null && mixinClassName.contains("solarapocalypse")) {
			return FabricLoader.getInstance().isModLoaded(MOD_SOLAR_APOCALYPSE);
		}

		// Astrocraft integration
		if (targetClassName != null && targetClassName.startsWith("mod.lwhrvw.astrocraft.")) {
			return FabricLoader.getInstance().isModLoaded(MOD_ASTROCRAFT);
		}
		if (mixinClassName != null && mixinClassName.toLowerCase().contains("astrocraft")) {
			return FabricLoader.getInstance().isModLoaded(MOD_ASTROCRAFT);
		}

		// NeepMeat (optional)
		if (targetClassName != null && targetClassName.startsWith("com.neep.")) {
			return FabricLoader.getInstance().isModLoaded(MOD_NEEPMEAT);
		}
		if (mixinClassName != null && mixinClassName.toLowerCase().contains("neepmeat")) {
			return FabricLoader.getInstance().isModLoaded(MOD_NEEPMEAT);
		}

		return true;
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

	@Override
	public List<String> getMixins() {
		return null;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
