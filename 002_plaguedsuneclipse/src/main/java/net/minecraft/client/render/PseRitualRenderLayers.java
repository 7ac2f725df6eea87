/*
 * ritualSphere hands out one render layer per texture identifier. It builds the layer on the first
 * request with a fixed set of render parameters and returns that same instance on every later
 * request.
 */
package net.minecraft.client.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4668;

/**
 * Ritual FX render layers (client-only).
 * <p>
 * Translucent entity-style triangle layers for the ritual spheres, cached per texture.
 */
@Environment(EnvType.CLIENT)
public final class PseRitualRenderLayers
{
  /**
   * A concurrent map lets threads share one layer per texture. Keys match by identifier equality,
   * so equal identifiers built separately reuse the same layer.
   */
  private static final Map<class_2960, class_1921> TRI_ENTITY_TRANSLUCENT = new ConcurrentHashMap<>();

  private PseRitualRenderLayers() {}

  public static class_1921 ritualSphere(class_2960 texture)
  {
    // Null is refused here because a concurrent map rejects null keys.
    if (texture == null) throw new IllegalArgumentException("texture");
    return TRI_ENTITY_TRANSLUCENT.computeIfAbsent(texture, PseRitualRenderLayers::createTriEntityTranslucent);
  }

  private static class_1921 createTriEntityTranslucent(class_2960 texture)
  {
    class_1921.class_4688 params = class_1921.class_4688.method_23598()
      .method_34578(class_4668.field_29407)
      .method_34577(new class_4668.class_4683(texture, false, false))
      .method_23615(class_4668.field_21370)
      .method_23603(class_4668.field_21345)
      .method_23608(class_4668.field_21383)
      .method_23611(class_4668.field_21385)
      .method_23604(class_4668.field_21348)
      .method_23616(class_4668.field_21350)
      .method_23617(true);

    // Every cached layer gets this same name and differs only in its bound texture. The buffer
    // size and both flags are fixed for all textures.
    return class_1921.method_24049(
      "pse_ritual_sphere_tri_entity_translucent",
      class_290.field_1580,
      class_293.class_5596.field_27379,
      16384,
      true,
      true,
      params
    );
  }
}
