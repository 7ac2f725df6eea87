/*
 * Holds one sound event built from a fixed mod identifier. Calling init adds it to the game's
 * sound registry under that same namespace and path.
 */
package com.ixvitor.plaguedsuneclipse.sound;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

public final class PseSoundEvents {
  private PseSoundEvents() {}

  public static final class_3414 ECLIPSE_EFFIGY_LOOP = class_3414.method_47908(new class_2960("plaguedsuneclipse", "eclipse_effigy_loop"));

  public static void init() {
    class_2378.method_10230(class_7923.field_41172, new class_2960("plaguedsuneclipse", "eclipse_effigy_loop"), ECLIPSE_EFFIGY_LOOP);
  }
}
