package com.ixvitor.plaguedsuneclipse;

import com.ixvitor.plaguedsuneclipse.config.PseCommonConfig;
import com.ixvitor.plaguedsuneclipse.server.AstrocraftLockPersistentState;
import com.ixvitor.plaguedsuneclipse.server.ServerEclipseState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

/**
 * Canonical, lightweight authority for PSE eclipse effects.
 *
 * Design goals:
 * - Never crash if optional mods are missing or APIs change.
 * - Keep Solar Apocalypse effects, but compute strength ourselves (or from Astrocraft lock).
 */
public final class EclipseStrength {
  private EclipseStrength() {}


  /**
   * Returns a deterministic strength in [0,1] for Solar Apocalypse's effect-heat path.
   * Only the overworld has a non-zero strength.
   */
  public static double getForcedSolarStrength(class_3218 world) {
    // A null world or any dimension other than the overworld gives 0.0, whatever the shared state
    // or lock says.
    if (world == null) return 0.0;
    if (!class_1937.field_25179.equals(world.method_27983())) return 0.0;

    double strength = 0.0;
    if (ServerEclipseState.isSolarEnabled()) {
      strength = Math.max(strength, clamp01(ServerEclipseState.getSolarStrength()));
    }

    // A solar Astrocraft lock raises the strength to at least its minimum.
    try {
      var srv = world.method_8503();
      if (srv != null) {
        AstrocraftLockPersistentState lock = AstrocraftLockPersistentState.get(srv);
        // Only a lock of kind 0 takes part here. A lock of any other kind leaves the strength from
        // ServerEclipseState as it is.
        if (lock != null && lock.isLocked() && lock.getKind() == 0) {
          double min = lock.getMinStrength();
          // Allow a sentinel (< 0) to mean "freeze at full strength".
          if (Double.isFinite(min) && min < 0.0) {
            strength = 1.0;
          } else {
            strength = Math.max(strength, clamp01(min));
          }
        }
      }
    } catch (Throwable ignored) {}

    return strength;
  }

  /**
   * Monster-facing TOTALITY for sunscreen logic.
   *
   *   totality = forced solar strength
   *   if (totality >= config.solarApocalypseTotalityThreshold) totality = 1.0
   *
   * The raw solar strength itself is left unchanged.
   */
  public static double getSolarApocalypseEffectiveTotality(class_3218 world) {
    double total = getForcedSolarStrength(world);
    // This early return keeps a zero strength at zero even when the threshold clamps to 0, which
    // every value would otherwise reach.
    if (total <= 0.0) return 0.0;

    double threshold = clamp01(PseCommonConfig.get().solarApocalypseTotalityThreshold);
    // The 1e-6 slack lets a value just under the threshold count as reaching it. With a threshold
    // of 0.8, a total of 0.7999995 becomes 1.0.
    return (total + 1e-6) >= threshold ? 1.0 : total;
  }

  /**
   * Vanilla day + clear weather + sky visibility at the given position.
   */
  public static boolean isDaylightAt(class_3218 world, class_2338 pos) {
    if (world == null || pos == null) return false;
    return world.method_8530() && !world.method_8419() && world.method_8311(pos);
  }

  /**
   * Exposure check that also respects Solar Apocalypse's heat-layer special case.
   */
  public static boolean isSunExposureAt(class_3218 world, class_2338 pos, class_1297 target) {
    if (world == null || pos == null) return false;
    if (!(world.method_8530() && !world.method_8419())) return false;

    // An open sky is enough on its own. The heat-layer check runs only for positions without a sky
    // view.
    if (world.method_8311(pos)) return true;

    if (target == null) return false;
    return shouldHeatLayerDamage(target, world);
  }

  /** Convert eclipse strength to a sun factor (1 - strength). */
  public static float toSunFactor(double strength01) {
    return (float) (1.0 - clamp01(strength01));
  }

  // ---------------------------------------------------------------------
  // Optional Solar Apocalypse: heat-layer damage check, resolved via reflection
  // ---------------------------------------------------------------------

  private static volatile boolean saResolved;
  private static volatile Object saInstance;
  private static volatile Method saShouldHeatLayerDamage;

  private static boolean shouldHeatLayerDamage(class_1297 entity, class_1937 world) {
    if (!saResolved) resolveSolarApocalypse();
    Object inst = saInstance;
    Method m = saShouldHeatLayerDamage;
    if (inst == null || m == null) return false;
    try {
      Object v = m.invoke(inst, entity, world);
      // A null or non-Boolean result counts as no damage.
      return (v instanceof Boolean b) && b;
    } catch (Throwable ignored) {
      return false;
    }
  }

  private static synchronized void resolveSolarApocalypse() {
    if (saResolved) return;
    // The flag is set before the lookup, so a failed lookup is never retried. Both fields then
    // stay null and every later call returns false.
    saResolved = true;
    try {
      Class<?> sa = Class.forName("com.smushytaco.solar_apocalypse.SolarApocalypse");
      Field f = sa.getDeclaredField("INSTANCE");
      f.setAccessible(true);
      Object inst = f.get(null);
      if (inst == null) return;

      Method m = null;
      try {
        m = sa.getMethod("shouldHeatLayerDamage", class_1297.class, class_1937.class);
      } catch (Throwable ignored) {
        // The fallback accepts any two-parameter overload whose types are supertypes of the entity
        // and world types, so invoke with those arguments still matches.
        for (Method cand : sa.getMethods()) {
          if (!"shouldHeatLayerDamage".equals(cand.getName())) continue;
          Class<?>[] p = cand.getParameterTypes();
          if (p.length != 2) continue;
          if (p[0].isAssignableFrom(class_1297.class) && p[1].isAssignableFrom(class_1937.class)) {
            m = cand;
            break;
          }
        }
      }
      if (m == null) return;

      saInstance = inst;
      saShouldHeatLayerDamage = m;
    } catch (Throwable ignored) {
      // optional dependency absent
    }
  }

  private static double clamp01(double v) {
    if (v < 0.0) return 0.0;
    if (v > 1.0) return 1.0;
    return v;
  }
}
