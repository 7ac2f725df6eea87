package com.ixvitor.plaguedsuneclipse.util;

import com.ixvitor.plaguedsuneclipse.config.PseCommonConfig;

import net.minecraft.class_1657;
import net.minecraft.class_2561;

/**
 * Centralized gate for PSE debug text output.
 *
 * <p>All debug-only player feedback should go through this helper so it can be
 * disabled via config.
 */
public final class PseDebugText
{
  private PseDebugText() {}

  /**
   * Any Throwable from config reads as disabled.
   */
  public static boolean enabled() {
    try {
      return PseCommonConfig.get().enableDebugText;
    } catch (Throwable ignored) {
      // Be conservative: if config isn't loaded yet or misbehaves, do not spam chat.
      return false;
    }
  }

  public static void send(class_1657 player, class_2561 message, boolean actionBar) {
    // Null player or message is dropped silently rather than thrown.
    if (player == null || message == null) return;
    if (!enabled()) return;
    player.method_7353(message, actionBar);
  }

  /**
   * A null string is dropped before wrapping; otherwise it goes through the same null and config
   * gates.
   */
  public static void send(class_1657 player, String message, boolean actionBar) {
    if (message == null) return;
    send(player, class_2561.method_43470(message), actionBar);
  }
}
