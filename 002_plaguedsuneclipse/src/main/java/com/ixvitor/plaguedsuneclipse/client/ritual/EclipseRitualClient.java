/*
 * Runs a client-side eclipse ritual whose state is held entirely in static fields. start() records
 * the origin, duration and lock parameters, stops sounds, writes a ritual diameterScale into
 * Astrocraft's config file after backing up the earlier value, and applies runtime overrides.
 * tick() must run once per client tick: it forces or restores the cloud mode, counts down the
 * delayed in-memory diameter write, fires the eclipse lock at lockDelayTicks, holds the dome while
 * the lock search runs, ends the ritual and feeds the post-processing shader. renderWorld() reads
 * the same counters to grow and fade textured darkness spheres around origin, and it also draws a
 * small bubble around the player while three status effects are present. The permanent config
 * changes outlast the ritual and are undone only by revertPermanentRitualTweaksIfPossible.
 */
package com.ixvitor.plaguedsuneclipse.client.ritual;

import com.ixvitor.plaguedsuneclipse.client.AstrocraftConfigCompat;
import com.ixvitor.plaguedsuneclipse.client.AstrocraftDiameterScaleSync;
import com.ixvitor.plaguedsuneclipse.client.AstrocraftEclipseFinder;
import com.ixvitor.plaguedsuneclipse.client.AstrocraftEclipseLockTask;
import com.ixvitor.plaguedsuneclipse.client.SolarApocalypseCompat;
import com.ixvitor.plaguedsuneclipse.client.config.PseClientConfig;
import com.ixvitor.plaguedsuneclipse.mixin.client.AccessorPostEffectProcessor;
import com.ixvitor.plaguedsuneclipse.mixin.client.InvokerGameRenderer;
import com.ixvitor.plaguedsuneclipse.util.PseDebugText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1294;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_279;
import net.minecraft.class_280;
import net.minecraft.class_283;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4063;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.client.render.PseRitualRenderLayers;

import org.joml.Matrix4f;

/**
 * All state is static, so only one ritual exists at a time; calling start() while a ritual is
 * running resets the counters and overwrites origin.
 */
@Environment(EnvType.CLIENT)
public final class EclipseRitualClient {
    /**
     * Radius the dome reaches at rawT 1. During an extended lock search it is multiplied by rawT
     * and grows past this value.
     */
    private static final float BUBBLE_MAX_RADIUS_BLOCKS = 100.0f;
    /**
     * Fixed radius of the player-centred bubble, drawn as two shells at 2.97 and 3.03 blocks.
     */
    private static final float SWALLOW_BUBBLE_RADIUS_BLOCKS = 3.0f;
    /**
     * Tessellation of the ritual dome: 28 × 56 = 1568 quads, each emitted as two triangles (six
     * vertices), so 9408 vertices per sphere.
     */
    private static final int SPHERE_STACKS = 28;
    private static final int SPHERE_SLICES = 56;
    /**
     * Gap added to the outer darkness shell so it never sits at the same depth as the inner one;
     * at bubbleRadius 50 the shells lie at 50 and 50.15.
     */
    private static final float DARKNESS_OUTER_RADIUS_EPSILON = 0.15f;
    /**
     * Both textures go through PseRitualRenderLayers.ritualSphere. Darkness is used by the dome
     * and the player bubble, folly only inside the dome.
     */
    private static final class_2960 RITUAL_DARKNESS_TEXTURE = new class_2960("plaguedsuneclipse", "textures/environment/darkness.png");
    private static final class_2960 RITUAL_FOLLY_TEXTURE = new class_2960("plaguedsuneclipse", "textures/environment/folly.png");

    /**
     * Its string form is compared with the current processor's name in updatePostEffect to tell
     * whether the loaded shader is this one.
     */
    private static final net.minecraft.class_2960 RITUAL_POST_EFFECT =
            new net.minecraft.class_2960("plaguedsuneclipse", "shaders/post/eclipse_ritual.json");

    /**
     * Uniforms written on every pass of the post effect. Progress and Intensity both receive the
     * same clamped alpha, and Center is fixed at (0.5, 0.5).
     */
    private static final String POST_UNIFORM_PROGRESS = "Progress";
    private static final String POST_UNIFORM_CENTER = "Center";
    private static final String POST_UNIFORM_INTENSITY = "Intensity";

    /**
     * True from start() until tick() ends the ritual. It gates sound suppression, the cloud
     * override, the post effect and the dome.
     */
    private static boolean active;
    /**
     * Ticks since start; incremented once per active tick(), after the lock and hold checks.
     */
    private static int ticks;
    /**
     * Kept at least 1, so rawT = localTicks / durationTicks never divides by zero.
     */
    private static int durationTicks;
    /**
     * Grace counter for the dome. It is set to 20 on each tick the lock search runs and counted
     * down afterwards; while positive it keeps the ritual active and drives the fade alpha
     * domeHoldTicks / 20.
     */
    private static int domeHoldTicks;
    /**
     * Tick index at which triggerLock runs. The check is an equality, so the lock fires only on
     * the tick where ticks equals this value.
     */
    private static int lockDelayTicks;
    /**
     * Eclipse kind: 1 selects LUNAR in triggerLock, and any other value selects SOLAR.
     */
    private static byte kind;
    /**
     * Passed unchanged to AstrocraftEclipseLockTask.start.
     */
    private static double minStrength;
    /**
     * Dome centre in world coordinates. It is never null, because start substitutes
     * class_243.field_1353 for a null argument.
     */
    private static class_243 origin = class_243.field_1353;
    /**
     * Makes triggerLock run at most once per ritual. It must also be set before the lock task's
     * activity counts as searching.
     */
    private static boolean lockTriggered;

    /**
     * Stops a load attempt from being repeated every tick after one try. It is cleared whenever
     * the effect is not wanted, so the next ritual tries again.
     */
    private static boolean postEffectLoadAttempted;

    /**
     * True while clouds are being forced. The first forced tick records cloudOverrideOriginal and
     * the first inactive tick restores it, so the user's setting is captured once and is never
     * replaced by the forced value.
     */
    private static boolean cloudOverrideActive;
    private static class_4063 cloudOverrideOriginal;

    /**
     * Countdown and flag for the delayed in-memory diameterScale write. start sets them to 20 and
     * true; tick decrements the countdown to zero, then applies the write and clears the flag.
     */
    private static int pendingDiameterScaleApplyTicks;
    private static boolean pendingDiameterScaleApply;
    /**
     * Baseline used when the config file can't be read at backup time, or when the stored backup
     * is not positive.
     */
    private static final int DIAMETER_SCALE_FALLBACK_BASELINE = 14;

    /**
     * Static-only holder; never instantiated.
     */
    private EclipseRitualClient() {
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Resets all per-ritual state before any side effect, so the sound stop and the Astrocraft
     * tweaks already see the new origin and counters. For example, durationTicks 0 and
     * lockDelayTicks -5 become 1 and 0, so the lock is triggered on the very first tick.
     */
    public static void start(class_310 client, class_243 origin, int durationTicks, int lockDelayTicks, byte kind, double minStrength) {
        active = true;
        ticks = 0;
        EclipseRitualClient.durationTicks = Math.max(1, durationTicks);
        EclipseRitualClient.domeHoldTicks = 0;
        EclipseRitualClient.lockDelayTicks = Math.max(0, lockDelayTicks);
        EclipseRitualClient.kind = kind;
        EclipseRitualClient.minStrength = minStrength;
        EclipseRitualClient.origin = origin == null ? class_243.field_1353 : origin;
        lockTriggered = false;

        // Delay applying the in-memory diameter scale for a short while after start.
        pendingDiameterScaleApply = true;
        // ~1 second at 20 tps.
        pendingDiameterScaleApplyTicks = 20;

        // Stop all currently playing/queued sounds when the ritual starts.
        stopAllSoundsNow(client);

        // Play a vanilla sound at the origin to begin the ritual.
        if (client != null && client.field_1687 != null) {
            // Uses the normalized origin field rather than the argument, so a null origin still
            // plays at class_243.field_1353. It runs after stopAllSoundsNow, so that stop does not
            // cut this sound.
            client.field_1687.method_8486(EclipseRitualClient.origin.field_1352, EclipseRitualClient.origin.field_1351, EclipseRitualClient.origin.field_1350, class_3417.field_14931, class_3419.field_15248, 1.0f, 0.75f, false);
        }

        if (client != null && client.field_1724 != null) {
            PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Eclipse ritual begins..."), true);
        }

        // Permanently change Astrocraft's configured diameterScale so it persists after the ritual.
        commitPermanentRitualTweaksIfPossible(client);

        // The first runtime apply passes true and writes the in-memory diameterScale at once;
        // tick() writes it again after its 20-tick delay. Any exception here is swallowed, so
        // start always finishes.
        try {
            // Apply now, before the first tick.
            applyRuntimeRitualTweaksIfPossible(client, true);
            // Requested after the runtime apply so that the rebuild sees the updated sizing.
            AstrocraftEclipseFinder.forceRebuild();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reverts ritual-time permanent changes back to the persisted baseline captured at ritual start.
     */
    public static void revertPermanentRitualTweaksIfPossible(class_310 client, String reason) {
        // A player is required because the outcome is reported to field_1724; without one nothing
        // is reverted.
        if (client == null) return;
        if (client.field_1724 == null) return;

        // Without Astrocraft loaded nothing is restored, and the backup stays in place for a later
        // call.
        if (!FabricLoader.getInstance().isModLoaded("astrocraft")) return;

        PseClientConfig.Data cfg = PseClientConfig.get();
        // The backup flag is set only by commitPermanentRitualTweaksIfPossible when no backup
        // exists, so repeated rituals keep the oldest baseline.
        if (!cfg.ritualTweaksHaveBackup) {
            PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] No saved pre-ritual Astrocraft sizing to restore."), false);
            return;
        }

        int restoreDiameterScale = cfg.ritualTweaksBackupDiameterScale;
        // A zero left by a cleared backup, or a failed read, falls back to 14.
        if (restoreDiameterScale <= 0) restoreDiameterScale = DIAMETER_SCALE_FALLBACK_BASELINE;

        boolean restoreMoonDeScaling = cfg.ritualTweaksBackupMoonDeScaling;
        boolean restoreSunScaling = cfg.ritualTweaksBackupSunScaling;

        // Revert session overrides first so they don't fight with the restored config.
        try { AstrocraftDiameterScaleSync.clearRitualDiameterScaleOverride(); } catch (Throwable ignored) {}
        // Each step has its own try, so one failure does not skip the steps after it.
        try { cfg.enableMoonDeScaling = restoreMoonDeScaling; } catch (Throwable ignored) {}
        try { PseClientConfig.clearRuntimeMoonDeScalingOverride(); } catch (Throwable ignored) {}
        try {
            cfg.enableSolarApocalypseSunScaling = restoreSunScaling;
            // Pushes the restored sun-scaling flag into runtime state.
            PseClientConfig.applyToRuntime();
        } catch (Throwable ignored) {}

        // Clear backup record now that we're restoring.
        try {
            // Cleared only after the backup values were copied into locals, so the restore still
            // uses them. The backup fields are reset to the current flags so that the next commit
            // takes a fresh baseline.
            cfg.ritualTweaksHaveBackup = false;
            cfg.ritualTweaksBackupDiameterScale = 0;
            cfg.ritualTweaksBackupMoonDeScaling = cfg.enableMoonDeScaling;
            cfg.ritualTweaksBackupSunScaling = cfg.enableSolarApocalypseSunScaling;
        } catch (Throwable ignored) {}

        // Write the persisted value back to Astrocraft's config file.
        try { AstrocraftConfigCompat.writeDiameterScaleToConfigFile(restoreDiameterScale); } catch (Throwable ignored) {}

        // Sync in-memory Astrocraft config.
        try {
            // Same reflective write as in applyRuntimeRitualTweaksIfPossible, but it is
            // unconditional and not followed by forceHardRebuild. The field's type decides between
            // setInt, setDouble and a boxed set.
            Object config = getAstrocraftConfigOrNull();
            if (config != null) {
                Field diameterScaleField = config.getClass().getDeclaredField("diameterScale");
                diameterScaleField.setAccessible(true);
                if (diameterScaleField.getType() == int.class) {
                    diameterScaleField.setInt(config, restoreDiameterScale);
                } else if (diameterScaleField.getType() == double.class) {
                    diameterScaleField.setDouble(config, restoreDiameterScale);
                } else {
                    // Other field types receive the value as a boxed Integer; reflection applies
                    // widening, so long or float fields also accept it.
                    diameterScaleField.set(config, restoreDiameterScale);
                }
            }
        } catch (Throwable ignored) {}

        // Persist config restoration to disk.
        try { PseClientConfig.save(); } catch (Throwable ignored) {}

        // Nudge Astrocraft to re-query and refresh.
        try { AstrocraftEclipseFinder.forceRebuild(); } catch (Throwable ignored) {}

        // Reports the restored values. The reason is appended in parentheses only when it is
        // non-null.
        PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Reverted ritual Astrocraft sizing" + (reason == null ? "" : (" (" + reason + ")")) + ": diameterScale=" + restoreDiameterScale + ", moonDeScaling=" + (restoreMoonDeScaling ? "on" : "off") + ", sunScalingSync=" + (restoreSunScaling ? "on" : "off")), false);
    }

    /**
     * Called once per client tick. The cloud override runs before the active check so that clouds
     * are restored on the first tick after the ritual ends. updatePostEffect runs last so it sees
     * this tick's final active state.
     */
    public static void tick(class_310 client) {
        if (client == null) {
            return;
        }

        // Keep clouds disabled only while the ritual is actively running.
        // This must run even when `active` is false so the original setting gets restored.
        tickCloudOverride(client);

        if (!active) {
            return;
        }
        // With no world the ritual pauses and ticks does not advance.
        if (client.field_1687 == null) {
            return;
        }

        // Continuously enforce our desired scale while the ritual runs.
        // Note: `forceRebuild()` is only done once, after the delayed apply.
        boolean applyDiameterNow = true;
        // Example: start sets 20, and each tick decrements it (19, 18, …). On the 20th tick it
        // reaches 0 and applyDiameterNow turns true, so the in-memory write, forceRebuild and
        // debug print happen once. Until then the other runtime overrides still apply every tick,
        // but without the in-memory diameterScale.
        if (pendingDiameterScaleApply) {
            if (pendingDiameterScaleApplyTicks > 0) {
                pendingDiameterScaleApplyTicks--;
            }
            applyDiameterNow = pendingDiameterScaleApplyTicks <= 0;
        }

        // Called on every active tick so the overrides are reasserted if something else changes
        // them.
        applyRuntimeRitualTweaksIfPossible(client, applyDiameterNow);
        if (pendingDiameterScaleApply && applyDiameterNow) {
            pendingDiameterScaleApply = false;
            try { AstrocraftEclipseFinder.forceRebuild(); } catch (Throwable ignored) {}

            // Debug: print actual live + persisted diameterScale once the delayed apply has happened.
            try {
                if (client.field_1724 != null && PseDebugText.enabled()) {
                    // -1 in live or file marks a value that could not be read.
                    int live = -1;
                    try {
                        Object config = getAstrocraftConfigOrNull();
                        if (config != null) {
                            Field diameterScaleField = config.getClass().getDeclaredField("diameterScale");
                            diameterScaleField.setAccessible(true);
                            Object curObj = diameterScaleField.get(config);
                            live = curObj instanceof Number n ? n.intValue() : -1;
                        }
                    } catch (Throwable ignored) {
                    }

                    int file = -1;
                    try { file = AstrocraftConfigCompat.readRawDiameterScaleFromConfigFileOr(-1); } catch (Throwable ignored) {}

                    // Stays 1.0 if the multiplier can't be read.
                    float saMult = 1.0f;
                    try { saMult = SolarApocalypseCompat.getSunSizeMultiplier(client); } catch (Throwable ignored) {}
                    PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Ritual sizing applied: diameterScale(live)=" + live + ", diameterScale(file)=" + file + ", solarApocalypseMult=" + saMult), true);
                }
            } catch (Throwable ignored) {
            }
        }

        // A search only counts after this ritual has triggered the lock, so a lock task that is
        // active before the trigger does not hold the dome.
        boolean searching = lockTriggered && AstrocraftEclipseLockTask.isActive();

        // Runs before ticks++, so lockDelayTicks 0 fires on the first tick. searching is read
        // again right after the lock starts, so the hold begins on the same tick.
        if (ticks == lockDelayTicks && !lockTriggered) {
            triggerLock(client);
            lockTriggered = true;
            searching = AstrocraftEclipseLockTask.isActive();
        }

        // Example: the search ends at tick 500 with durationTicks 200. domeHoldTicks counts down
        // from 20 to 0 over the next 20 ticks, the alpha fades from 1 to 0, and then active turns
        // false.
        if (searching) {
            domeHoldTicks = 20;
        } else if (domeHoldTicks > 0) {
            domeHoldTicks--;
        }

        ticks++;
        // All three conditions are required: the duration is reached, no search is running, and
        // the hold has expired.
        if (ticks >= durationTicks && !searching && domeHoldTicks <= 0) {
            // Do NOT revert permanent changes automatically here; just end the visual/audio ritual state.
            active = false;
        }

        updatePostEffect(client);
    }

    /**
     * Loads the shader at most once per stretch in which it is wanted, then rewrites its uniforms
     * every tick while it is the current processor. When the effect is not wanted, it unloads the
     * processor only if that processor is this one, so other effects are left alone.
     */
    private static void updatePostEffect(class_310 client) {
        if (client == null) {
            return;
        }

        boolean want = active && PseClientConfig.get().enableRitualPostEffect && shouldShowPostEffect(client);

        class_279 current = client.field_1773.method_3183();
        // Identity is checked by name string, because the loaded processor object is not stored.
        boolean ours = current != null && RITUAL_POST_EFFECT.toString().equals(current.method_1260());
        if (!want) {
            postEffectLoadAttempted = false;
            if (ours) {
                try {
                    ((InvokerGameRenderer) client.field_1773).plaguedsuneclipse$disablePostProcessor();
                } catch (Throwable ignored) {
                }
            }
            return;
        }

        if (!ours) {
            // Only one attempt is made. If the load failed or another effect replaced it, there is
            // no retry until want turns false and clears the flag.
            if (postEffectLoadAttempted) {
                return;
            }
            try {
                ((InvokerGameRenderer) client.field_1773).plaguedsuneclipse$loadPostProcessor(RITUAL_POST_EFFECT);
                postEffectLoadAttempted = true;
            } catch (Throwable ignored) {
                postEffectLoadAttempted = true;
                return;
            }
        }

        // Fetched again because loadPostProcessor replaces the processor. If some other processor
        // is current instead, its uniforms are not touched.
        current = client.field_1773.method_3183();
        if (current == null || !RITUAL_POST_EFFECT.toString().equals(current.method_1260())) {
            return;
        }

        float alpha = computeAlpha01();
        applyPostEffectUniforms(current, alpha);
    }

    /**
     * Same phases as the dome alpha in renderWorld, but with whole ticks and no early return. The
     * first 12 ticks fade in (tick 6 gives 0.5). The value is 1.0 during the ritual or a search,
     * then domeHoldTicks / 20 (10 gives 0.5), and otherwise 0.
     */
    private static float computeAlpha01() {
        boolean searching = lockTriggered && AstrocraftEclipseLockTask.isActive();
        float alpha;
        if (ticks < 12) {
            alpha = class_3532.method_15363(ticks / 12.0f, 0.0f, 1.0f);
        } else if (ticks >= durationTicks && !searching) {
            if (domeHoldTicks > 0) {
                alpha = class_3532.method_15363(domeHoldTicks / 20.0f, 0.0f, 1.0f);
            } else {
                alpha = 0.0f;
            }
        } else {
            alpha = 1.0f;
        }
        return alpha;
    }

    /**
     * Shown only when the dimension's comp_642 flag is true and method_8311 holds at the player's
     * block position. If that query throws, the effect is shown.
     */
    private static boolean shouldShowPostEffect(class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) {
            return false;
        }
        if (!client.field_1687.method_8597().comp_642()) {
            return false;
        }
        try {
            return client.field_1687.method_8311(client.field_1724.method_24515());
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static void applyPostEffectUniforms(class_279 processor, float alpha01) {
        // Only processors that expose their passes through the AccessorPostEffectProcessor mixin
        // get uniforms.
        if (!(processor instanceof AccessorPostEffectProcessor processorAccessor)) {
            return;
        }

        float progress = class_3532.method_15363(alpha01, 0.0f, 1.0f);
        float intensity = class_3532.method_15363(alpha01, 0.0f, 1.0f);

        for (class_283 pass : processorAccessor.plaguedsuneclipse$getPasses()) {
            if (pass == null) {
                continue;
            }

            // Each pass has its own try, so a pass that lacks one of the uniforms does not stop
            // the others from being updated.
            try {
                class_280 program = pass.method_1295();
                if (program == null) {
                    continue;
                }

                program.method_1275(POST_UNIFORM_PROGRESS).method_1251(progress);
                program.method_1275(POST_UNIFORM_INTENSITY).method_1251(intensity);
                program.method_1275(POST_UNIFORM_CENTER).method_1255(0.5f, 0.5f);
                program.method_1279();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The typed path is tried first. The reflective path, using getCloudRenderMode, getValue and
     * setValue, runs only if the typed path threw. Both paths share cloudOverrideActive and
     * cloudOverrideOriginal.
     */
    private static void tickCloudOverride(class_310 client) {
        boolean shouldDisableClouds = active;

        try {
            // With no options object, nothing changes and no state is recorded.
            if (client.field_1690 == null || client.field_1690.method_42528() == null) return;
            var simpleOpt = client.field_1690.method_42528();
            class_4063 current = simpleOpt.method_41753();

            if (shouldDisableClouds) {
                if (!cloudOverrideActive) {
                    cloudOverrideActive = true;
                    cloudOverrideOriginal = current;
                }
                // Writes only when the mode differs, so the setting is not set again on every
                // tick.
                if (current != class_4063.field_18162) {
                    simpleOpt.method_41748(class_4063.field_18162);
                }
            } else {
                if (cloudOverrideActive) {
                    cloudOverrideActive = false;
                    // A null original means nothing is restored, but the override still ends.
                    if (cloudOverrideOriginal != null) {
                        simpleOpt.method_41748(cloudOverrideOriginal);
                    }
                    cloudOverrideOriginal = null;
                }
            }
            return;
        } catch (Throwable ignored) {
        }

        // Reflection fallback for environments/mappings where SimpleOption type differs.
        try {
            Object options = client.field_1690;
            if (options == null) return;

            Object simpleOpt = options.getClass().getMethod("getCloudRenderMode").invoke(options);
            if (simpleOpt == null) return;

            Object current = simpleOpt.getClass().getMethod("getValue").invoke(simpleOpt);

            if (shouldDisableClouds) {
                if (!cloudOverrideActive) {
                    cloudOverrideActive = true;
                    // The original is recorded only if the reflected value is a class_4063;
                    // otherwise nothing is restored later.
                    if (current instanceof class_4063 mode) cloudOverrideOriginal = mode;
                }
                // Unlike the typed path, this sets the value on every tick without comparing it
                // first.
                simpleOpt.getClass().getMethod("setValue", Object.class).invoke(simpleOpt, class_4063.field_18162);
            } else {
                if (cloudOverrideActive) {
                    cloudOverrideActive = false;
                    if (cloudOverrideOriginal != null) {
                        simpleOpt.getClass().getMethod("setValue", Object.class).invoke(simpleOpt, cloudOverrideOriginal);
                    }
                    cloudOverrideOriginal = null;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns true if non-ritual sounds should be suppressed.
     *
     * This is used together with {@link #isSoundAllowed(class_2960)} while the ritual is active.
     */
    public static boolean shouldSuppressNonRitualSounds() {
        // Matches active exactly, so suppression lasts through the dome hold and ends on the tick
        // the ritual ends.
        return active;
    }

    /**
     * Null ids pass. Allowed ids are any id in the plaguedsuneclipse namespace and
     * minecraft:item.totem.use; every other id is blocked while suppression is on.
     */
    public static boolean isSoundAllowed(class_2960 id) {
        if (id == null) {
            return true;
        }
        if ("plaguedsuneclipse".equals(id.method_12836())) {
            return true;
        }
        // Allow the totem use sound.
        if (("minecraft".equals(id.method_12836())) && "item.totem.use".equals(id.method_12832())) {
            return true;
        }
        return false;
    }

    /**
     * The typed stop is tried first. The reflective fallback calls stopSounds(null, category) for
     * each class_3419 value and ignores failures per category.
     */
    private static void stopAllSoundsNow(class_310 client) {
        if (client == null) return;

        try {
            client.method_1483().method_4881();
            return;
        } catch (Throwable ignored) {
        }

        // Fallback: stop all sources across categories.
        try {
            Method m = client.method_1483().getClass().getMethod("stopSounds", class_2960.class, class_3419.class);
            for (class_3419 cat : class_3419.values()) {
                try {
                    m.invoke(client.method_1483(), (class_2960) null, cat);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes the ritual diameterScale to Astrocraft's config file so it persists. The backup is
     * taken only when none exists, so the first pre-ritual value survives repeated rituals until a
     * revert clears it.
     */
    private static void commitPermanentRitualTweaksIfPossible(class_310 client) {
        if (client == null) return;
        if (client.field_1724 == null) return;

        if (!FabricLoader.getInstance().isModLoaded("astrocraft")) return;

        int desiredScale = getDesiredRitualDiameterScale();

        // Save the pre-ritual persisted settings once so they can be restored later.
        try {
            PseClientConfig.Data cfg = PseClientConfig.get();
            if (!cfg.ritualTweaksHaveBackup) {
                // Reads the file, not the live config, so a runtime override can't become the
                // baseline; 14 is used if the file can't be read.
                int baseline = AstrocraftConfigCompat.readRawDiameterScaleFromConfigFileOr(DIAMETER_SCALE_FALLBACK_BASELINE);

                cfg.ritualTweaksBackupDiameterScale = baseline;
                cfg.ritualTweaksBackupMoonDeScaling = cfg.enableMoonDeScaling;
                cfg.ritualTweaksBackupSunScaling = cfg.enableSolarApocalypseSunScaling;
                cfg.ritualTweaksHaveBackup = true;
                PseClientConfig.save();
            }
        } catch (Throwable ignored) {
        }

        // Persist the desired value to Astrocraft's config file.
        try { AstrocraftConfigCompat.writeDiameterScaleToConfigFile(desiredScale); } catch (Throwable ignored) {}

        // Note: the in-memory Astrocraft config is not written here.
        // applyRuntimeRitualTweaksIfPossible() (called right after this in start) enforces the runtime value.
    }

    /**
     * Reasserts the session overrides on each call: the moon de-scaling override, the sun-scaling
     * flag in descale mode, and the diameter override in AstrocraftDiameterScaleSync. The live
     * Astrocraft field is written only when applyDiameterScale is true and the value differs.
     */
    private static void applyRuntimeRitualTweaksIfPossible(class_310 client, boolean applyDiameterScale) {
        if (client == null) return;
        if (client.field_1724 == null) return;

        if (!FabricLoader.getInstance().isModLoaded("astrocraft")) return;

        int desiredScale = getDesiredRitualDiameterScale();
        // Defaults if the config can't be read: descale mode on, with the diameter equal to the
        // desired scale.
        boolean descaleMode = true;
        int descaleDiameter = desiredScale;
        try {
            PseClientConfig.Data cfg = PseClientConfig.get();
            descaleMode = cfg.ritualSunDescaleMode;
            descaleDiameter = cfg.ritualSunDescaleDiameterScale;
        } catch (Throwable ignored) {
        }

        // Example: descale mode with ritualSunDescaleDiameterScale 0 yields 0, which is clamped to
        // 1. With descale mode off, the desired scale (default 18) is used.
        int runtimeScale = descaleMode ? descaleDiameter : desiredScale;
        if (runtimeScale < 1) runtimeScale = 1;
        if (runtimeScale > 100_000) runtimeScale = 100_000;

        // Descale mode is enforced for the whole duration of the ritual.
        // This session override takes precedence over any MoonDeScaling toggle.
        try { PseClientConfig.setRuntimeMoonDeScalingOverride(descaleMode); } catch (Throwable ignored) {}

        // Descale mode requires Solar Apocalypse scaling sync.
        if (descaleMode) {
            try {
                PseClientConfig.Data cfg = PseClientConfig.get();
                // Set and applied on every call in descale mode, so the flag stays on for the
                // whole ritual; revert restores the backed-up value.
                cfg.enableSolarApocalypseSunScaling = true;
                PseClientConfig.applyToRuntime();
            } catch (Throwable ignored) {
            }
        }

        // Keep AstrocraftDiameterScaleSync aligned.
        try { AstrocraftDiameterScaleSync.setRitualDiameterScaleOverride(runtimeScale); } catch (Throwable ignored) {}

        // In-memory Astrocraft config: only applied once the caller allows it.
        if (!applyDiameterScale) return;

        try {
            Object config = getAstrocraftConfigOrNull();
            if (config == null) return;

            Field diameterScaleField = config.getClass().getDeclaredField("diameterScale");
            diameterScaleField.setAccessible(true);
            Object curObj = diameterScaleField.get(config);
            // A non-numeric field reads as 0, which forces a write, since runtimeScale is at least
            // 1.
            int cur = curObj instanceof Number n ? n.intValue() : 0;

            if (cur != runtimeScale) {
                if (diameterScaleField.getType() == int.class) {
                    diameterScaleField.setInt(config, runtimeScale);
                } else if (diameterScaleField.getType() == double.class) {
                    diameterScaleField.setDouble(config, runtimeScale);
                } else {
                    diameterScaleField.set(config, runtimeScale);
                }

                // The hard rebuild happens only on an actual change, so calling this every tick
                // does not rebuild every tick.
                try { AstrocraftEclipseFinder.forceHardRebuild(); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Defaults to 18 if config access throws. The result is clamped to 1..100000, so 0 becomes 1
     * and 250000 becomes 100000.
     */
    private static int getDesiredRitualDiameterScale() {
        int v = 18;
        try {
            v = PseClientConfig.get().ritualAstrocraftDiameterScale;
        } catch (Throwable ignored) {
        }
        if (v < 1) v = 1;
        if (v > 100_000) v = 100_000;
        return v;
    }

    /**
     * Reads the static CONFIG field of the named Astrocraft class by reflection. Any failure
     * returns null, which callers treat as nothing to write.
     */
    private static Object getAstrocraftConfigOrNull() {
        try {
            Class<?> astrocraft = Class.forName("mod.lwhrvw.astrocraft.Astrocraft");
            Field configField = astrocraft.getDeclaredField("CONFIG");
            configField.setAccessible(true);
            return configField.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void triggerLock(class_310 client) {
        // With no player the lock task doesn't start, yet tick still sets lockTriggered
        // afterwards, so there is no second attempt.
        if (client.field_1724 == null) {
            return;
        }
        if (!AstrocraftEclipseFinder.isAvailable()) {
            PseDebugText.send(client.field_1724, class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded; cannot lock eclipse."), false);
            return;
        }

        // Maps the stored byte: 1 selects LUNAR, and any other value selects SOLAR.
        AstrocraftEclipseFinder.Kind lockKind = kind == 1 ? AstrocraftEclipseFinder.Kind.LUNAR : AstrocraftEclipseFinder.Kind.SOLAR;
        AstrocraftEclipseLockTask.start(client, lockKind, minStrength);
    }

    /**
     * Returns on every path without drawing anything.
     */
    public static void renderHud(class_332 context, float tickDelta) {
        if (!active) {
            return;
        }

        // Keep the ritual visual/audio-only (no hotbar/overlay).
        class_310 client = class_310.method_1551();
        if (client != null && client.method_22683() != null) {
            return;
        }
    }

    /**
     * Draws two independent visuals. The swallow bubble depends only on status effects and is
     * drawn even when no ritual runs; the dome requires active and enableRitualWorldBubble. While
     * a ritual is active, turning off enableRitualWorldBubble also hides the swallow bubble,
     * because that return comes first.
     */
    public static void renderWorld(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        boolean swallowBubbleActive = isSwallowOrbitBubbleActive(client);

        if (!active && !swallowBubbleActive) {
            return;
        }
        if (active) {
            PseClientConfig.Data cfg = PseClientConfig.get();
            if (!cfg.enableRitualWorldBubble) {
                return;
            }
        }
        if (context == null) {
            return;
        }
        if (context.world() == null) {
            return;
        }

        class_4184 camera = context.camera();
        if (camera == null) {
            return;
        }
        if (!camera.method_19332()) {
            return;
        }

        float tickDelta = context.tickDelta();
        // Partial-tick time for smooth growth; for example, ticks 30 with tickDelta 0.5 gives
        // 30.5.
        float localTicks = ticks + tickDelta;

        if (swallowBubbleActive) {
            renderSwallowOrbitBubble(context, camera);
        }

        if (!active) {
            return;
        }

        boolean searching = lockTriggered && AstrocraftEclipseLockTask.isActive();

        // Intro: thicken from 0 over 12 ticks.
        float alpha;
        // Uses localTicks rather than ticks, unlike computeAlpha01, so the fade-in is smooth
        // between ticks.
        if (ticks < 12) {
            alpha = class_3532.method_15363(localTicks / 12.0f, 0.0f, 1.0f);
        } else if (ticks >= durationTicks && !searching) {
            // Once the hold has expired nothing is drawn, even if active is still true in this
            // frame.
            if (domeHoldTicks <= 0) {
                return;
            }
            alpha = class_3532.method_15363(domeHoldTicks / 20.0f, 0.0f, 1.0f);
        } else {
            alpha = 1.0f;
        }

        class_243 camPos = camera.method_19326();

        float targetRadius = BUBBLE_MAX_RADIUS_BLOCKS;
        float rawT = localTicks / durationTicks;
        float bubbleRadius;

        // While searching past durationTicks, keep the dome growing linearly beyond the maximum radius.
        if (searching && rawT > 1.0f) {
            // Example: durationTicks 200 and localTicks 300 while searching give rawT 1.5 and a
            // radius of 150 blocks. This joins the eased branch continuously, since both give 100
            // at rawT 1.
            bubbleRadius = targetRadius * rawT;
        } else {
            float growT = class_3532.method_15363(rawT, 0.0f, 1.0f);
            // Fast initial expansion, then slower.
            float grow = expEaseOutNormalized(growT, 3.0f);
            bubbleRadius = targetRadius * grow;
        }

        class_4587 matrices = context.matrixStack();
        if (matrices == null) {
            return;
        }

        matrices.method_22903();
        // Translates by origin minus the camera position, so vertices are expressed relative to
        // the camera.
        matrices.method_22904(origin.field_1352 - camPos.field_1352, origin.field_1351 - camPos.field_1351, origin.field_1350 - camPos.field_1350);

        class_4597.class_4598 consumers = class_310.method_1551().method_22940().method_23001();

        // The texture scrolls 0.001 per tick, which is one full wrap every 1000 ticks.
        float uOffset = localTicks * 0.001f;
        int light = 0x00F000F0;

        class_1921 layerDark = PseRitualRenderLayers.ritualSphere(RITUAL_DARKNESS_TEXTURE);
        class_1921 layerFolly = PseRitualRenderLayers.ritualSphere(RITUAL_FOLLY_TEXTURE);

        Matrix4f model = matrices.method_23760().method_23761();

        // Folly inside the darkness bubble (and visible through the cutout).
        float follyRadius = -Math.max(0.0f, bubbleRadius - 1.0f);
        // Skipped at exactly zero; emitTexturedSphereOutside would also drop any |radius| ≤ 0.001.
        if (follyRadius != 0.0f) {
            class_4588 vcFolly = consumers.getBuffer(layerFolly);
            emitTexturedSphereOutside(model, vcFolly, follyRadius, 1f, 1f, 1f, alpha, uOffset, 0.0f, light, SPHERE_STACKS, SPHERE_SLICES);
            consumers.method_22994(layerFolly);
        }

        // Darkness has two spheres:
        // - inner (radius <= bubbleRadius): cutout when transparent, discarded by alpha test
        // - outer (radius >= bubbleRadius): still draws where inner is cutout (since inner fragments are discarded)
        // The outer one gets a slightly larger radius so the two never sit at exactly the same depth.
        float bubbleOuterRadius = bubbleRadius + DARKNESS_OUTER_RADIUS_EPSILON;
        class_4588 vcDark = consumers.getBuffer(layerDark);
        // The inner shell is mirrored through a negative radius and the outer one sits at +0.15.
        // Both share one buffer and are drawn together by method_22994.
        emitTexturedSphereOutside(model, vcDark, -bubbleRadius, 1f, 1f, 1f, alpha, uOffset, 0.0f, light, SPHERE_STACKS, SPHERE_SLICES);
        emitTexturedSphereOutside(model, vcDark, bubbleOuterRadius, 1f, 1f, 1f, alpha, uOffset, 0.0f, light, SPHERE_STACKS, SPHERE_SLICES);
        consumers.method_22994(layerDark);

        matrices.method_22909();
    }

    /**
     * Requires all three status effects on the player; any exception counts as inactive.
     */
    private static boolean isSwallowOrbitBubbleActive(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return false;
        }
        try {
            // Active only while the player has all three status effects.
            boolean hasPower = client.field_1724.method_6059(class_1294.field_5919)
                    && client.field_1724.method_6059(class_1294.field_5916)
                    && client.field_1724.method_6059(class_1294.field_38092);
            return hasPower;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Unlike the dome, this has no fade or growth: a fixed radius, a fixed alpha and no texture
     * scroll.
     */
    private static void renderSwallowOrbitBubble(WorldRenderContext context, class_4184 camera) {
        if (context == null || camera == null) {
            return;
        }
        class_243 camPos = camera.method_19326();
        if (camPos == null) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return;
        }

        // Sphere center: player eye position.
        class_243 center = client.field_1724.method_19538().method_1031(0.0, client.field_1724.method_5751(), 0.0);

        class_4587 matrices = context.matrixStack();
        if (matrices == null) {
            return;
        }

        matrices.method_22903();
        matrices.method_22904(center.field_1352 - camPos.field_1352, center.field_1351 - camPos.field_1351, center.field_1350 - camPos.field_1350);

        class_4597.class_4598 consumers = class_310.method_1551().method_22940().method_23001();
        class_1921 layerDark = PseRitualRenderLayers.ritualSphere(RITUAL_DARKNESS_TEXTURE);

        Matrix4f model = matrices.method_23760().method_23761();
        int light = 0x00F000F0;

        // Simple static darkness bubble, nearly opaque.
        float alpha = 0.95f;

        float r = SWALLOW_BUBBLE_RADIUS_BLOCKS;

        class_4588 vcDark = consumers.getBuffer(layerDark);
        // Two shells 0.06 apart (2.97 mirrored and 3.03 outward), with coarser 18 × 36
        // tessellation.
        emitTexturedSphereOutside(model, vcDark, -(r - 0.03f), 1f, 1f, 1f, alpha, 0.0f, 0.0f, light, 18, 36);
        emitTexturedSphereOutside(model, vcDark, (r + 0.03f), 1f, 1f, 1f, alpha, 0.0f, 0.0f, light, 18, 36);
        consumers.method_22994(layerDark);

        matrices.method_22909();
    }

    /**
     * Normalized so that f(0) = 0 and f(1) = 1: (1 − e^−kt)/(1 − e^−k). k is floored at 0.001 to
     * keep the denominator nonzero, and t outside 0..1 returns the endpoint.
     */
    private static float expEaseOutNormalized(float t, float k) {
        if (t <= 0.0f) return 0.0f;
        if (t >= 1.0f) return 1.0f;
        double kk = Math.max(0.001, k);
        double denom = 1.0 - Math.exp(-kk);
        return (float) ((1.0 - Math.exp(-kk * t)) / denom);
    }

    /**
     * Emits a UV sphere as triangle pairs: stacks span latitude from −π/2 to π/2 and slices span
     * longitude from 0 to 2π. Unit-sphere coordinates are passed on and scaled by radius in
     * emitSphereVertex. Nearly transparent or near-zero-radius spheres emit nothing.
     */
    private static void emitTexturedSphereOutside(Matrix4f model, class_4588 out,
                                                  float radius,
                                                  float r, float g, float b, float a,
                                                  float uOffset, float vOffset,
                                                  int light, int stacks, int slices) {
        if (a <= 0.001f || Math.abs(radius) <= 0.001f) {
            return;
        }

        // A negative radius marks the mirrored inner shell, so its normals are flipped.
        boolean flipNormal = radius < 0.0f;

        for (int i = 0; i < stacks; i++) {
            // Wrapped per quad, not per vertex, so a quad's end at 1.0 doesn't wrap back to 0.
            float v0 = (float) i / stacks + vOffset;
            v0 -= (float) Math.floor(v0);
            // v1 is not wrapped, so a quad never spans backwards across the seam; it can exceed 1
            // by less than 1/stacks when vOffset is nonzero.
            float v1 = v0 + 1.0f / stacks;
            // phi runs from −π/2 at i 0 (y −1) to +π/2 at i = stacks (y 1).
            float phi0 = (float) (((double) i / stacks) * Math.PI - Math.PI / 2.0);
            float phi1 = (float) (((double) (i + 1) / stacks) * Math.PI - Math.PI / 2.0);

            float y0 = class_3532.method_15374(phi0);
            float y1 = class_3532.method_15374(phi1);
            // ring = cos(phi) is the horizontal radius at that latitude, which is 0 at the poles.
            float ring0 = class_3532.method_15362(phi0);
            float ring1 = class_3532.method_15362(phi1);

            for (int j = 0; j < slices; j++) {
                // Wrapped the same way as v0: u0 stays in [0, 1) and u1 may pass 1 by less than
                // 1/slices.
                float u0 = (float) j / slices + uOffset;
                u0 -= (float) Math.floor(u0);
                float u1 = u0 + 1.0f / slices;
                float theta0 = (float) (((double) j / slices) * (Math.PI * 2.0));
                float theta1 = (float) (((double) (j + 1) / slices) * (Math.PI * 2.0));

                float x00 = class_3532.method_15362(theta0) * ring0;
                float z00 = class_3532.method_15374(theta0) * ring0;
                float x10 = class_3532.method_15362(theta1) * ring0;
                float z10 = class_3532.method_15374(theta1) * ring0;

                float x01 = class_3532.method_15362(theta0) * ring1;
                float z01 = class_3532.method_15374(theta0) * ring1;
                float x11 = class_3532.method_15362(theta1) * ring1;
                float z11 = class_3532.method_15374(theta1) * ring1;

                // Each quad is split into triangles (00, 01, 11) and (00, 11, 10), which share the
                // 00–11 diagonal. Next to a pole, where ring is 0, one of the two triangles has
                // zero area.
                emitSphereVertex(model, out, x00, y0, z00, radius, r, g, b, a, u0, v0, light, flipNormal);
                emitSphereVertex(model, out, x01, y1, z01, radius, r, g, b, a, u0, v1, light, flipNormal);
                emitSphereVertex(model, out, x11, y1, z11, radius, r, g, b, a, u1, v1, light, flipNormal);

                emitSphereVertex(model, out, x00, y0, z00, radius, r, g, b, a, u0, v0, light, flipNormal);
                emitSphereVertex(model, out, x11, y1, z11, radius, r, g, b, a, u1, v1, light, flipNormal);
                emitSphereVertex(model, out, x10, y0, z10, radius, r, g, b, a, u1, v0, light, flipNormal);
            }
        }
    }

    /**
     * The position is the unit direction times radius. The normal is the unit direction, negated
     * when the radius is negative, so in both cases it points from the centre towards the vertex.
     */
    private static void emitSphereVertex(Matrix4f model, class_4588 out,
                                         float nx, float ny, float nz,
                                         float radius,
                                         float r, float g, float b, float a,
                                         float u, float v,
                                         int light, boolean flipNormal) {
        float x = nx * radius;
        float y = ny * radius;
        float z = nz * radius;

        float nnx = flipNormal ? -nx : nx;
        float nny = flipNormal ? -ny : ny;
        float nnz = flipNormal ? -nz : nz;

        // Attributes are written in this order: transformed position, colour, UV, overlay
        // class_4608.field_21444, light, normal; method_1344 then ends the vertex. The render
        // layer's vertex format must accept this sequence.
        out.method_22918(model, x, y, z)
                .method_22915(r, g, b, a)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_22916(light)
                .method_22914(nnx, nny, nnz)
                .method_1344();
    }
}
