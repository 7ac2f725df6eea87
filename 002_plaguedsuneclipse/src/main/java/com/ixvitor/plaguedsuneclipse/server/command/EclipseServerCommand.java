/*
 * Registers the /pseclipse command tree and runs its actions on the server. The debugtext and
 * wormlog subcommands set, toggle or report fields of PseCommonConfig and save it. The astrocraft
 * subcommands ask clients through EclipseSync to lock or unlock, and status reports
 * ServerEclipseState and asks the calling player's client for its own status. Lock and unlock pass
 * through checkCooldown, which keeps a global timestamp per action and a per-player map, and
 * refuses the request with a wait message while either cooldown runs. Handlers return 1 on success
 * and 0 when refused or when no client received the request.
 */
package com.ixvitor.plaguedsuneclipse.server.command;

import com.ixvitor.plaguedsuneclipse.config.PseCommonConfig;
import com.ixvitor.plaguedsuneclipse.server.EclipseSync;
import com.ixvitor.plaguedsuneclipse.server.ServerEclipseState;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_156;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Server-side /pseclipse commands.
 */
public final class EclipseServerCommand {

    /**
     * Per-player cooldowns in milliseconds: a lock must wait 8 s after the same player's last
     * accepted lock, and an unlock must wait 1 s.
     */
    private static final long COOLDOWN_LOCK_MS = 8_000L;
    private static final long COOLDOWN_UNLOCK_MS = 1_000L;
    /**
     * Global cooldowns shared by all senders, non-players included, and checked before the
     * per-player ones.
     */
    private static final long COOLDOWN_LOCK_GLOBAL_MS = 2_000L;
    private static final long COOLDOWN_UNLOCK_GLOBAL_MS = 500L;

    /**
     * Keyed by player UUID. An entry is written only when checkCooldown accepts that player's
     * request, so refused attempts do not restart the wait.
     */
    private static final ConcurrentHashMap<UUID, Long> LAST_LOCK_BY_SENDER = new ConcurrentHashMap<UUID, Long>();
    private static final ConcurrentHashMap<UUID, Long> LAST_UNLOCK_BY_SENDER = new ConcurrentHashMap<UUID, Long>();
    /**
     * 0 means the action has never been accepted, and checkCooldown skips the global test while
     * the value is 0.
     */
    private static volatile long lastLockGlobalMs = 0L;
    private static volatile long lastUnlockGlobalMs = 0L;

    private EclipseServerCommand() {
    }

    /**
     * Every subcommand sits under the single requires check on the root, so that permission test
     * applies to all of them.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
                class_2170.method_9247("pseclipse")
                        .requires(source -> source.method_9259(2))
                        .then(class_2170.method_9247("debugtext")
                                .then(class_2170.method_9247("on")
                                        .executes(ctx -> setDebugText(ctx.getSource(), true)))
                                .then(class_2170.method_9247("off")
                                        .executes(ctx -> setDebugText(ctx.getSource(), false)))
                                .then(class_2170.method_9247("toggle")
                                        .executes(ctx -> setDebugText(ctx.getSource(), !PseCommonConfig.get().enableDebugText)))
                                .executes(ctx -> {
                                    // The bare debugtext command only reports the current value
                                    // and leaves the config unchanged.
                                    boolean enabled = PseCommonConfig.get().enableDebugText;
                                    ctx.getSource().method_9226(
                                            () -> class_2561.method_43470(
                                                    "[Plagued Sun Eclipse] Debug text: " + (enabled ? "ENABLED" : "DISABLED")
                                            ),
                                            false
                                    );
                                    return 1;
                                }))
                        .then(class_2170.method_9247("wormlog")
                                .then(class_2170.method_9247("on")
                                        .executes(ctx -> setWormLogging(ctx.getSource(), true)))
                                .then(class_2170.method_9247("off")
                                        .executes(ctx -> setWormLogging(ctx.getSource(), false)))
                                .then(class_2170.method_9247("toggle")
                                        .executes(ctx -> setWormLogging(ctx.getSource(), !PseCommonConfig.get().enableWormLogging)))
                                .executes(ctx -> {
                                    // Same report-only path as debugtext, for the worm logging
                                    // flag.
                                    boolean enabled = PseCommonConfig.get().enableWormLogging;
                                    ctx.getSource().method_9226(
                                            () -> class_2561.method_43470(
                                                    "[Plagued Sun Eclipse] Worm logging: " + (enabled ? "ENABLED" : "DISABLED")
                                            ),
                                            false
                                    );
                                    return 1;
                                }))
                        .then(class_2170.method_9247("astrocraft")
                                .then(class_2170.method_9247("solar")
                                        .then(class_2170.method_9247("lock")
                                                .then(class_2170.method_9247("total")
                                                        .executes(ctx -> {
                                                            // total passes -1.0 as the minimum strength, a value
                                                            // the 0..1 minStrength argument cannot produce.
                                                            // Every solar branch sends kind 0 and every lunar
                                                            // branch sends kind 1.
                                                            return broadcastLockWithCooldown(
                                                                    ctx.getSource(),
                                                                    (byte) 0,
                                                                    -1.0D,
                                                                    "TOTAL Astrocraft SOLAR eclipse"
                                                            );
                                                        }))
                                                .then(class_2170.method_9244("minStrength", DoubleArgumentType.doubleArg(0.0D, 1.0D))
                                                        .executes(ctx -> {
                                                            // Brigadier enforces the 0.0..1.0 range while
                                                            // parsing, so out-of-range input never reaches
                                                            // EclipseSync.
                                                            double minStrength = DoubleArgumentType.getDouble(ctx, "minStrength");
                                                            return broadcastLockWithCooldown(
                                                                    ctx.getSource(),
                                                                    (byte) 0,
                                                                    minStrength,
                                                                    "Astrocraft SOLAR eclipse (minStrength=" + minStrength + ")"
                                                            );
                                                        }))
                                                .executes(ctx -> {
                                                    // Without an argument the lock uses 0.30, and the
                                                    // label then reads "minStrength=0.3" because Java
                                                    // prints the double without trailing zeros.
                                                    double minStrength = 0.30D;
                                                    return broadcastLockWithCooldown(
                                                            ctx.getSource(),
                                                            (byte) 0,
                                                            minStrength,
                                                            "Astrocraft SOLAR eclipse (minStrength=" + minStrength + ")"
                                                    );
                                                })))
                                .then(class_2170.method_9247("lunar")
                                        .then(class_2170.method_9247("lock")
                                                .then(class_2170.method_9244("minStrength", DoubleArgumentType.doubleArg(0.0D, 1.0D))
                                                        .executes(ctx -> {
                                                            double minStrength = DoubleArgumentType.getDouble(ctx, "minStrength");
                                                            return broadcastLockWithCooldown(
                                                                    ctx.getSource(),
                                                                    (byte) 1,
                                                                    minStrength,
                                                                    "Astrocraft LUNAR eclipse (minStrength=" + minStrength + ")"
                                                            );
                                                        }))
                                                .executes(ctx -> {
                                                    // Lunar has no total form; its default without an
                                                    // argument is also 0.30.
                                                    double minStrength = 0.30D;
                                                    return broadcastLockWithCooldown(
                                                            ctx.getSource(),
                                                            (byte) 1,
                                                            minStrength,
                                                            "Astrocraft LUNAR eclipse (minStrength=" + minStrength + ")"
                                                    );
                                                })))
                                .then(class_2170.method_9247("unlock")
                                        .executes(ctx -> broadcastUnlockWithCooldown(ctx.getSource()))))
                        .then(class_2170.method_9247("status")
                                .executes(ctx -> {
                                    // A strength is shown only when the matching enabled flag is
                                    // set; otherwise "(none)" is shown.
                                    ctx.getSource().method_9226(
                                            () -> class_2561.method_43470(
                                                    "[Plagued Sun Eclipse] Server eclipse totality: solar=" + (ServerEclipseState.isSolarEnabled() ? ServerEclipseState.getSolarStrength() : "(none)") + ", lunar=" + (ServerEclipseState.isLunarEnabled() ? ServerEclipseState.getLunarStrength() : "(none)")
                                            ),
                                            false
                                    );

                                    // A null player means a non-player source, which has no client
                                    // to ask, so only the hint message is sent.
                                    class_3222 player = ctx.getSource().method_44023();
                                    if (player != null) {
                                        EclipseSync.requestClientStatus(player);
                                        ctx.getSource().method_9226(
                                                () -> class_2561.method_43470("[Plagued Sun Eclipse] Requested your client Astrocraft status..."),
                                                false
                                        );
                                    } else {
                                        ctx.getSource().method_9226(
                                                () -> class_2561.method_43470("[Plagued Sun Eclipse] Client Astrocraft eclipse state is client-side; use /pseclipseclient status"),
                                                false
                                        );
                                    }
                                    return 1;
                                }))
        );
    }

    /**
     * The shared config object is changed before saving, so the new value is already in effect in
     * memory. The reply echoes the requested value rather than re-reading the config.
     */
    private static int setDebugText(class_2168 source, boolean enabled) {
        PseCommonConfig.get().enableDebugText = enabled;
        PseCommonConfig.save();

        source.method_9226(
                () -> class_2561.method_43470("[Plagued Sun Eclipse] Debug text: " + (enabled ? "ENABLED" : "DISABLED")),
                false
        );
        return 1;
    }

    /**
     * Same write-then-save sequence as setDebugText, for the worm logging flag.
     */
    private static int setWormLogging(class_2168 source, boolean enabled) {
        PseCommonConfig.get().enableWormLogging = enabled;
        PseCommonConfig.save();

        source.method_9226(
            () -> class_2561.method_43470("[Plagued Sun Eclipse] Worm logging: " + (enabled ? "ENABLED" : "DISABLED")),
            false
        );
        return 1;
    }

    /**
     * The cooldown is checked and recorded before broadcasting, so a request that reaches no
     * clients still starts both lock cooldowns.
     */
    private static int broadcastLockWithCooldown(class_2168 source, byte kind, double minStrength, String label) {

        if (!checkCooldown(source, LAST_LOCK_BY_SENDER, COOLDOWN_LOCK_MS, "lock")) {
            return 0;
        }

        int recipients = EclipseSync.broadcastAstrocraftLock(
                source.method_9211(),
                kind,
                minStrength
        );

        // A count of zero or less is treated as nobody reached and reported with return value 0.
        if (recipients <= 0) {
            source.method_9226(
                    () -> class_2561.method_43470(
                            "[Plagued Sun Eclipse] No clients available to receive eclipse lock request (do they have Plagued Sun Eclipse installed?)"
                    ),
                    false
            );
            return 0;
        }

        source.method_9226(
                () -> class_2561.method_43470("[Plagued Sun Eclipse] Requested " + recipients + " client(s) lock: " + label),
                true
        );
        return 1;
    }

    /**
     * Follows broadcastLockWithCooldown, but with the unlock cooldowns and no kind or strength.
     */
    private static int broadcastUnlockWithCooldown(class_2168 source) {

        if (!checkCooldown(source, LAST_UNLOCK_BY_SENDER, COOLDOWN_UNLOCK_MS, "unlock")) {
            return 0;
        }

        int recipients = EclipseSync.broadcastAstrocraftUnlock(source.method_9211());

        if (recipients <= 0) {
            source.method_9226(
                    () -> class_2561.method_43470(
                            "[Plagued Sun Eclipse] No clients available to receive unlock request (do they have Plagued Sun Eclipse installed?)"
                    ),
                    false
            );
            return 0;
        }

        source.method_9226(
                () -> class_2561.method_43470("[Plagued Sun Eclipse] Requested " + recipients + " client(s) release Astrocraft time lock"),
                true
        );
        return 1;
    }

    /**
     * Returns true and records the time only when both cooldowns have passed. Example for lock:
     * player A is accepted at t=0; player B at t=1500 is refused by the 2000 ms global cooldown
     * with "0.5s"; A again at t=5000 passes the global test but is refused by its own 8000 ms
     * cooldown with "3.0s"; A at t=8000 is accepted.
     */
    private static boolean checkCooldown(class_2168 source, ConcurrentHashMap<UUID, Long> lastBySender, long cooldownMs, String actionLabel) {

        long now = class_156.method_658();

        // Any label other than "lock" selects the unlock globals, matching setGlobalLast.
        long globalLast = "lock".equals(actionLabel) ? lastLockGlobalMs : lastUnlockGlobalMs;
        long globalCooldown = "lock".equals(actionLabel) ? COOLDOWN_LOCK_GLOBAL_MS : COOLDOWN_UNLOCK_GLOBAL_MS;
        long globalElapsed = now - globalLast;
        // Refused requests leave every timestamp unchanged, so repeated tries do not extend the
        // wait.
        if (globalLast != 0L && globalElapsed < globalCooldown) {
            long remaining = globalCooldown - globalElapsed;
            source.method_9226(
                    () -> class_2561.method_43470("[Plagued Sun Eclipse] Please wait " + formatSeconds(remaining) + "s before using /pseclipse ... " + actionLabel + " again."),
                    false
            );
            return false;
        }

        class_3222 player = source.method_44023();
        // Non-player senders bypass the per-player map but still respect and update the global
        // cooldown.
        if (player == null) {
            setGlobalLast(actionLabel, now);
            return true;
        }

        UUID id = player.method_5667();
        Long last = lastBySender.get(id);
        if (last != null) {
            long elapsed = now - last;
            if (elapsed < cooldownMs) {
                long remaining = cooldownMs - elapsed;
                source.method_9226(
                        () -> class_2561.method_43470("[Plagued Sun Eclipse] Please wait " + formatSeconds(remaining) + "s before using /pseclipse ... " + actionLabel + " again."),
                        false
                );
                return false;
            }
        }

        // Both timestamps are written only after both checks pass.
        lastBySender.put(id, now);
        setGlobalLast(actionLabel, now);
        return true;
    }

    private static void setGlobalLast(String actionLabel, long nowMs) {
        if ("lock".equals(actionLabel)) {
            lastLockGlobalMs = nowMs;
        } else {
            lastUnlockGlobalMs = nowMs;
        }
    }

    private static String formatSeconds(long millis) {
        // Negative values are clamped to 0 and the result is shown with one decimal, e.g. 1234 ms
        // gives "1.2".
        double s = Math.max(0.0D, millis / 1000.0D);
        return String.format("%.1f", s);
    }
}
