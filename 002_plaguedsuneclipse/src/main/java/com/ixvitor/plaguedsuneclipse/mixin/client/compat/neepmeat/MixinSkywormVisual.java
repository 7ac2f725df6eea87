/*
 * Replaces the skyworm visual's per-frame segment transforms on the client with a simulated joint
 * chain. This happens when the entity carries one of three tags, bears the ritual name, or rises
 * roughly toward the sun. beginFrame runs at the head of the target's frame setup. It reads the
 * entity, body list and scales through reflection, picks a mode (orbit, descent or default) and
 * advances a damped verlet chain pinned at the visual position. It then writes transform calls
 * into each segment and cancels the original frame once any segment was written. Joint,
 * orientation, direction and age state persists per instance across frames. Reflective lookups
 * share two concurrent caches, and the helpers return fallback values instead of throwing.
 */
package com.ixvitor.plaguedsuneclipse.mixin.client.compat.neepmeat;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_638;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Drives the Neepmeat skyworm segments with a verlet chain when a ritual name, tag or sunward lift is present.
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "com.neep.neepmeat.client.instance.SkywormVisual", remap = false)
public abstract class MixinSkywormVisual {
  /**
   * Field lookups keyed as "ClassName#field", shared by every instance and thread; nothing in this
   * class removes entries.
   */
  @Unique
  private static final Map<String, Field> PSEE_FIELD_CACHE = new ConcurrentHashMap<>();

  /**
   * Method lookups keyed by class, name and parameter type names. Only psee$findMethodRecursive
   * stores into it, so methods found by the name-and-count fallbacks are searched again on every
   * call.
   */
  @Unique
  private static final Map<String, Method> PSEE_METHOD_CACHE = new ConcurrentHashMap<>();

  /**
   * Forces IK in psee$shouldApplyIk, and in beginFrame it switches off both descent and orbit mode
   * and makes the travel direction come from psee$getTravelDirection.
   */
  @Unique
  private static final String PSEE_SUNWARD_TAG = "psee_sunward";

  /**
   * Forces IK and selects descent mode unless the sunward tag is also present.
   */
  @Unique
  private static final String PSEE_DESCENT_IK_TAG = "psee_descent_ik";

  /**
   * Forces IK and selects orbit mode unless the sunward tag is also present.
   */
  @Unique
  private static final String PSEE_NIGHT_ORBIT_TAG = "psee_night_orbit";

  /**
   * Compared by exact string equality against the entity's name text, and only when method_16914
   * reports true.
   */
  @Unique
  private static final String PSEE_RITUAL_WORM_NAME = "psee_skyworm";

  /**
   * Chain positions, psee$jointCount long (segments + 1). Joint 0 is pinned to the visual root,
   * and segment i spans joints i and i+1.
   */
  @Unique
  private Vector3f[] psee$joints = null;

  /**
   * Positions from the previous verlet step. The implicit velocity of a joint is joints[i] −
   * prevJoints[i], so copying joints into this array zeroes that velocity.
   */
  @Unique
  private Vector3f[] psee$prevJoints = null;

  /**
   * Per-segment orientation carried between frames to make rotation lag behind the target. It is
   * reallocated as identities whenever the segment count changes.
   */
  @Unique
  private Quaternionf[] psee$prevOrients = null;

  @Unique
  private int psee$prevOrientCount = 0;

  @Unique
  private int psee$jointCount = 0;

  /**
   * Unit forward direction that is blended toward the desired travel direction. It starts pointing
   * down.
   */
  @Unique
  private final Vector3f psee$smoothedDir = new Vector3f(0f, -1f, 0f);

  /**
   * While false, the next psee$updateSmoothedDirection call snaps to the desired direction instead
   * of blending.
   */
  @Unique
  private boolean psee$smoothedDirValid = false;

  /**
   * Used to detect the first frame on which IK becomes active.
   */
  @Unique
  private boolean psee$wasApplyingIk = false;

  /**
   * Frames since IK started driving the chain. It controls the turn rate, the per-segment ramp and
   * the orientation lag.
   */
  @Unique
  private int psee$ikAge = 0;

  @Unique
  private static final int PSEE_IK_RAMP_FRAMES = 12;

  /**
   * Starts at Integer.MIN_VALUE, so the reset block runs on the first frame unless the entity
   * reports that same value.
   */
  @Unique
  private int psee$lastEntityId = Integer.MIN_VALUE;

  /**
   * Runs before the visual's own beginFrame. Every early return leaves the original method to run,
   * so the override only happens when IK is active, was already active last frame, and every
   * lookup succeeded.
   */
  @Inject(method = "beginFrame", at = @At("HEAD"), cancellable = true)
  private void psee$beginFrame(@Coerce Object context, CallbackInfo ci) {
    // Falls back to 0 if the context has no readable partialTick.
    float tickDelta = psee$invokePartialTick(context);
    class_1297 entity = psee$getEntity();
    if (entity == null) {
      return;
    }

    // A different entity value invalidates all chain history, so joints and orientations from the
    // previous entity are never blended into the new one.
    if (entity.method_5628() != psee$lastEntityId) {
      psee$lastEntityId = entity.method_5628();
      psee$wasApplyingIk = false;
      psee$ikAge = 0;
      psee$smoothedDirValid = false;
      psee$joints = null;
      psee$prevJoints = null;
      psee$prevOrients = null;
      psee$prevOrientCount = 0;
      psee$jointCount = 0;
    }

    // Visual root (head) in this visual's coordinate system.
    Vector3f basePos = psee$invokeGetVisualPosition(tickDelta);
    // Without a position there is nothing to pin the chain to, so the original transforms are
    // kept.
    if (basePos == null) {
      return;
    }

    List<?> body = psee$getBody();
    // An empty body yields no segments to write, so the original frame is kept.
    if (body == null || body.isEmpty()) {
      return;
    }

    // If anything is missing, fall back to vanilla for stability.
    for (int i = 0; i < body.size(); i++) {
      if (body.get(i) == null) {
        return;
      }
    }

    // A missing allowWobble method reads as false, giving 0.1. A ritual-named worm with wobble
    // allowed gets 0.3 × 0.35 = 0.105.
    float wobbleMagnitude = psee$invokeBoolean(entity, "allowWobble") ? 0.3f : 0.1f;
    if (psee$hasRitualName(entity)) {
      // Ritual-named worms wobble less.
      wobbleMagnitude *= 0.35f;
    }
    // The X and Z offsets use different divisors of the same time value, so the two axes do not
    // oscillate in step.
    float wobbleX = class_3532.method_15374((entity.field_6012 + tickDelta) / 10f) * wobbleMagnitude;
    float wobbleZ = class_3532.method_15362((entity.field_6012 + tickDelta) / 15f) * wobbleMagnitude;

    // May be null; psee$getScale then returns 1 for every segment.
    Object scales = psee$getFieldValue(this, "scales");
    int segmentCount = body.size();
    // The same length spaces the chain joints and scales the verlet velocity clamp.
    float segmentLength = 5f;

    // Keep orientation history large enough.
    if (psee$prevOrients == null || psee$prevOrientCount != segmentCount) {
      // Fresh quaternions are identities, which are replaced on the first IK frame where
      // psee$ikAge ≤ 1.
      psee$prevOrientCount = segmentCount;
      psee$prevOrients = new Quaternionf[segmentCount];
      for (int i = 0; i < segmentCount; i++) {
        psee$prevOrients[i] = new Quaternionf();
      }
    }

    // One joint more than segments, because segment i reads joints i and i+1.
    psee$ensureJoints(segmentCount + 1);

    // Basic directions.
    Vector3f sunDir = psee$getSunDirection(tickDelta);
    // A missing or zero-length sun direction is replaced with straight up.
    if (sunDir == null || sunDir.lengthSquared() < 1.0e-8f) {
      sunDir = new Vector3f(0f, 1f, 0f);
    } else {
      sunDir.normalize();
    }

    // Mode detection:
    // - the psee_sunward tag disables both descent and orbit mode
    // - descent: psee_descent_ik tag, or a ritual-named worm moving downward
    // - orbit: psee_night_orbit tag, or a ritual-named worm that is moving at all
    boolean applyIk = psee$shouldApplyIk(entity, sunDir);
    // True only on the frame where IK switches from off to on.
    boolean justStartedIk = applyIk && !psee$wasApplyingIk;

    boolean ritualNamed = psee$hasRitualName(entity);
    boolean sunwardTag = psee$hasTag(entity, PSEE_SUNWARD_TAG);
    class_243 velForMode = entity.method_18798();
    // Both flags can be true together, for example a ritual worm falling fast enough. fallbackDir
    // then prefers descent, while the damping branch and the orientation choice below prefer
    // orbit.
    boolean descentMode = !sunwardTag && (psee$hasTag(entity, PSEE_DESCENT_IK_TAG)
        || (ritualNamed && velForMode != null && velForMode.field_1351 < -0.05));
    boolean orbitMode = !sunwardTag && (psee$hasTag(entity, PSEE_NIGHT_ORBIT_TAG)
        || (ritualNamed && velForMode != null && velForMode.method_1027() >= 0.0001));
    Vector3f fallbackDir = descentMode
        ? new Vector3f(0f, -1f, 0f)
        : orbitMode
            ? psee$getVelocityDirectionOr(entity, new Vector3f(0f, 1f, 0f))
            : new Vector3f(sunDir);
    // On the first IK frame, or when IK is off, the fallback direction is used. The ritual branch
    // and the descent/orbit branch make the same call and differ only for entities that are
    // neither.
    Vector3f desiredTravelDir = (applyIk && !justStartedIk)
        ? (sunwardTag
            ? psee$getTravelDirection(entity, sunDir)
            : (ritualNamed
                ? psee$getVelocityDirectionOr(entity, fallbackDir)
                : ((descentMode || orbitMode)
                    ? psee$getVelocityDirectionOr(entity, fallbackDir)
                    : psee$getTravelDirection(entity, sunDir))))
        : new Vector3f(fallbackDir);

    // Keep a stable "forward" direction for the joint logic.
    // While IK runs, the turn-in below is the only blend.
    if (!applyIk || justStartedIk) {
      // Blends 10% toward the desired direction per frame, so the direction is already settled
      // when IK later takes over.
      psee$updateSmoothedDirection(desiredTravelDir, 0.10f);
    }

    // The chain is rebuilt in a line from basePos, and prevJoints match joints, so it starts with
    // zero velocity when IK turns on.
    if (!applyIk) {
      // Keep joints tied to the current head so it doesn't "fly off" when IK gets toggled later.
      psee$resetStraightChain(basePos, new Vector3f(0f, -1f, 0f), segmentLength);
      psee$wasApplyingIk = false;
      psee$ikAge = 0;
      return;
    }

    // If IK just turned on, don't override vanilla this frame.
    if (justStartedIk) {
      // Straight-down alignment: when IK switches on, start from a stable down-facing pose.
      psee$resetStraightChain(basePos, new Vector3f(0f, -1f, 0f), segmentLength);
      // The orientation loop later sees psee$ikAge ≤ 1 and snaps its history instead of lagging
      // from stale values.
      psee$ikAge = 0;
      psee$wasApplyingIk = true;
      return;
    }

    // Ramp the IK influence in after a reset and smooth turning so the path doesn't look jumpy when changing direction.
    psee$ikAge = Math.min(psee$ikAge + 1, 2_000_000_000);
    psee$wasApplyingIk = true;
    // psee$ikAge is 1 on the first frame that reaches here. Frames with age 1 to 11 turn at 0.03
    // per frame, and later frames turn at 0.06.
    float turnAlpha = (psee$ikAge < PSEE_IK_RAMP_FRAMES) ? 0.03f : 0.06f;

    // Smooth facing direction independently so small changes don't make the whole chain jerk.
    psee$updateSmoothedDirection(desiredTravelDir, turnAlpha);

    // Works on a copy so the normalization fallback does not alter the stored smoothed direction.
    Vector3f travelDir = new Vector3f(psee$smoothedDir);
    if (travelDir.lengthSquared() < 1.0e-8f) {
      travelDir.set(0f, 1f, 0f);
    } else {
      travelDir.normalize();
    }

    // Re-seed the chain along the travel direction if the head jumped too far.
    psee$initJointsIfNeeded(basePos, travelDir, segmentLength);

    // Mode-specific damping.
    if (orbitMode) {
      // The arguments are damping, tail damping end and tail velocity factor. Orbit keeps slightly
      // less momentum than the default branch, and descent the least.
      psee$verletStep(basePos, segmentLength, 0.90f, 0.72f, 0.22f);
    } else if (descentMode) {
      psee$verletStep(basePos, segmentLength, 0.88f, 0.68f, 0.22f);
    } else {
      psee$verletStep(basePos, segmentLength, 0.92f, 0.68f, 0.22f);
    }

    // Vanilla animation time base.
    float time = entity.field_6012 + tickDelta;

    // Stays false only if every segment was skipped, in which case the original frame still runs.
    boolean didOverride = false;
    for (int i = 0; i < segmentCount; i++) {
      Object segment = body.get(i);
      if (segment == null) {
        continue;
      }

      // Indices i and i+1 are valid because psee$ensureJoints sized the arrays to segmentCount +
      // 1.
      Vector3f a = psee$joints[i];
      Vector3f b = psee$joints[i + 1];
      if (a == null || b == null) {
        continue;
      }

      // Direction of the bone.
      Vector3f spineDir = new Vector3f(b).sub(a);
      // If we have a parent joint, include it to prevent knife-edge rotations.
      if (i > 0) {
        // Adding the parent bone averages the incoming and outgoing directions, because both
        // vectors are about segmentLength long after the verlet constraints.
        Vector3f prev = psee$joints[i - 1];
        if (prev != null) {
          Vector3f back = new Vector3f(a).sub(prev);
          spineDir.add(back);
        }
      }
      // A fully folded joint gives a zero sum, so a fixed downward direction is used instead.
      if (spineDir.lengthSquared() < 1.0e-8f) {
        spineDir.set(0f, -1f, 0f);
      }
      spineDir.normalize();
      // faceDir points from joint i+1 back toward joint i, which is the head side of the chain.
      Vector3f faceDir = new Vector3f(spineDir).negate();

      // Slowly transition from vanilla orientation -> IK orientation along the chain, with lag for inertia.
      float segRamp = class_3532.method_15363((psee$ikAge - (i * 0.75f)) / PSEE_IK_RAMP_FRAMES, 0f, 1f);

      // Rotate -Y into faceDir.
      Quaternionf fullOrient = new Quaternionf().rotationTo(new Vector3f(0f, -1f, 0f), faceDir);
      // The yaw advances with time, and each further segment is offset by a fixed step.
      float vanillaYaw = (time / 10f) + (i * 0.62831855f);
      // In orbit mode, start from a neutral orientation instead of the vanilla yaw.
      Quaternionf vanillaOrient = orbitMode ? new Quaternionf() : new Quaternionf().rotateY(vanillaYaw);
      Quaternionf orient = new Quaternionf(vanillaOrient);
      // segRamp is (ikAge − 0.75·i) / 12 bounded to 0..1. At ikAge 6, segment 4 gets (6 − 3) / 12
      // = 0.25 and stays mostly on the vanilla orientation. Segment 0 reaches full IK orientation
      // at ikAge 12.
      orient.slerp(fullOrient, segRamp);

      // Add lag/inertia so the head appears to lead and the tail follows.
      Quaternionf prevOrient = (psee$prevOrients != null && i < psee$prevOrients.length) ? psee$prevOrients[i] : null;
      // On the first IK-driven frame psee$ikAge is 1, so the history snaps to the current
      // orientation instead of slerping from an identity.
      if (prevOrient != null) {
        if (psee$ikAge <= 1) {
          prevOrient.set(orient);
        } else {
          // ttOrient runs from 0 at the head to 1 at the tail. The blend weight goes from 0.42 to
          // 0.14 along it, is scaled by 0.35 + 0.65·segRamp, and is bounded to 0.02..0.75. With
          // segRamp 0 the head weight is 0.42 × 0.35 = 0.147. A smaller weight means the tail
          // turns more slowly than the head.
          float ttOrient = (segmentCount <= 1) ? 0f : (i / (float) (segmentCount - 1));
          float alpha = class_3532.method_16439(ttOrient, 0.42f, 0.14f);
          alpha *= (0.35f + 0.65f * segRamp);
          alpha = class_3532.method_15363(alpha, 0.02f, 0.75f);
          prevOrient.slerp(orient, alpha);
          orient = new Quaternionf(prevOrient);
        }
      }

      // Each segment is placed at its head-side joint.
      Vector3f segPos = new Vector3f(a);

      float scale = psee$getScale(scales, i);
      // A missing getBulge method yields −1, which never equals a segment index.
      int bulgeIdx = psee$invokeInt(entity, "getBulge", -1);
      if (i == bulgeIdx) {
        scale *= 1.2f;
      }

      // The calls compose in this order. The rotation is bracketed by the ±0.4 X translations, so
      // it turns about that offset point. Any call whose method cannot be found is skipped
      // silently.
      psee$invoke(segment, "setIdentityTransform");
      // Floats are boxed to Float here, which is the only primitive case
      // psee$findMethodByRuntimeArgs accepts against a primitive parameter.
      psee$invoke(segment, "translate", segPos.x, segPos.y, segPos.z);
      psee$invoke(segment, "translate", wobbleX, 0.0f, wobbleZ);
      psee$invoke(segment, "scale", scale, scale, scale);
      psee$invoke(segment, "translate", 0.4f, 0.0f, 0.0f);
      psee$invoke(segment, "rotate", orient);
      psee$invoke(segment, "translate", -0.4f, 0.0f, 0.0f);
      psee$invoke(segment, "translate", -0.5f, 0.0f, -0.5f);
      psee$invoke(segment, "setChanged");

      didOverride = true;
    }

    // Relighting and cancelling happen together, so segments rewritten this frame are relit before
    // the original code is skipped.
    if (didOverride) {
      psee$invokeRelightAll(tickDelta, body);
      // Cancel vanilla beginFrame so vanilla can't reapply its transforms this frame.
      ci.cancel();
    }
  }

  /**
   * Places joint i at basePos − segmentLength·i·d, so the chain trails opposite to d. It then
   * copies every joint into prevJoints so the next verlet step sees zero velocity. It does nothing
   * until psee$ensureJoints has allocated at least two joints.
   */
  @Unique
  private void psee$resetStraightChain(Vector3f basePos, Vector3f travelDir, float segmentLength) {
    if (psee$jointCount < 2 || psee$joints == null || psee$prevJoints == null) {
      return;
    }
    Vector3f d = new Vector3f(travelDir);
    if (d.lengthSquared() < 1.0e-8f) {
      d.set(0f, 1f, 0f);
    } else {
      d.normalize();
    }

    psee$joints[0].set(basePos);
    for (int i = 1; i < psee$jointCount; i++) {
      psee$joints[i].set(basePos).fma(-segmentLength * i, d);
    }
    for (int i = 0; i < psee$jointCount; i++) {
      psee$prevJoints[i].set(psee$joints[i]);
    }
  }

  /**
   * Reallocates both arrays only when the count changes, discarding all positions. The new joints
   * sit at the origin, which psee$initJointsIfNeeded treats as a signal to reseed.
   */
  @Unique
  private void psee$ensureJoints(int desiredCount) {
    if (psee$joints != null && psee$prevJoints != null && psee$jointCount == desiredCount) {
      return;
    }
    psee$jointCount = desiredCount;
    psee$joints = new Vector3f[desiredCount];
    psee$prevJoints = new Vector3f[desiredCount];
    for (int i = 0; i < desiredCount; i++) {
      psee$joints[i] = new Vector3f();
      psee$prevJoints[i] = new Vector3f();
    }
  }

  /**
   * Reseeds the whole chain along the direction when the stored root is more than 6 units (36
   * squared) from basePos, or when the root is still at the origin after allocation. Otherwise
   * only the root moves, and the rest is left to the verlet step. Example: a head that jumped 7
   * units gives 49 > 36 and a reseed.
   */
  @Unique
  private void psee$initJointsIfNeeded(Vector3f basePos, Vector3f dir, float segmentLength) {
    if (psee$jointCount <= 1) {
      return;
    }
    Vector3f root = psee$joints[0];
    float jumpDistSq = new Vector3f(root).sub(basePos).lengthSquared();
    boolean needsReset = jumpDistSq > 36f;
    if (!needsReset && root.lengthSquared() < 1.0e-8f) {
      needsReset = true;
    }
    if (!needsReset) {
      root.set(basePos);
      return;
    }
    Vector3f d = new Vector3f(dir);
    if (d.lengthSquared() < 1.0e-8f) {
      d.set(0f, 1f, 0f);
    } else {
      d.normalize();
    }

    psee$joints[0].set(basePos);
    for (int i = 1; i < psee$jointCount; i++) {
      psee$joints[i].set(basePos).fma(-segmentLength * i, d);
    }
    for (int i = 0; i < psee$jointCount; i++) {
      psee$prevJoints[i].set(psee$joints[i]);
    }
  }

  /**
   * Ignores zero or missing targets. The first valid call snaps to the target, and later calls
   * lerp by alpha bounded to 0..1 and renormalize. Example: from (1,0,0) toward (0,1,0) with alpha
   * 0.1, the result is (0.9,0.1,0), which normalizes to about (0.994,0.110,0).
   */
  @Unique
  private void psee$updateSmoothedDirection(Vector3f desiredDir, float alpha) {
    if (desiredDir == null || desiredDir.lengthSquared() < 1.0e-8f) {
      return;
    }
    Vector3f d = new Vector3f(desiredDir);
    if (d.lengthSquared() < 1.0e-8f) {
      return;
    }
    d.normalize();

    if (!psee$smoothedDirValid || psee$smoothedDir.lengthSquared() < 1.0e-8f) {
      psee$smoothedDir.set(d);
      psee$smoothedDirValid = true;
      return;
    }

    psee$smoothedDir.lerp(d, class_3532.method_15363(alpha, 0.0f, 1.0f));
    if (psee$smoothedDir.lengthSquared() > 1.0e-8f) {
      psee$smoothedDir.normalize();
    }
  }

  /**
   * If the target lies beyond segmentLength × (joints − 1), for example 50 units with 11 joints of
   * length 5, the chain is laid straight toward it. Otherwise each iteration pins the tail to the
   * target and walks back to the root, then re-pins the root and walks forward, keeping every bone
   * exactly segmentLength long.
   */
  @Unique
  private void psee$solveFabrik(Vector3f basePos, Vector3f targetPos, float segmentLength, int iterations) {
    if (psee$jointCount < 2) {
      return;
    }

    // If the target is out of reach, just point the chain to it.
    float maxReach = segmentLength * (psee$jointCount - 1);
    Vector3f toTarget = new Vector3f(targetPos).sub(basePos);
    float distToTarget = toTarget.length();
    if (distToTarget > maxReach && distToTarget > 1.0e-6f) {
      toTarget.mul(1.0f / distToTarget);
      for (int i = 0; i < psee$jointCount; i++) {
        psee$joints[i].set(basePos).fma(segmentLength * i, toTarget);
      }
      return;
    }

    for (int iter = 0; iter < iterations; iter++) {
      // Backward: place end at target.
      psee$joints[psee$jointCount - 1].set(targetPos);
      for (int i = psee$jointCount - 2; i >= 0; i--) {
        Vector3f next = psee$joints[i + 1];
        Vector3f cur = psee$joints[i];
        Vector3f d = new Vector3f(cur).sub(next);
        float len = d.length();
        if (len < 1.0e-6f) {
          // Coincident joints get an arbitrary +Y direction so the division by len is avoided.
          d.set(0f, 1f, 0f);
        } else {
          d.mul(1.0f / len);
        }
        cur.set(next).fma(segmentLength, d);
      }

      // Forward: re-anchor the root.
      psee$joints[0].set(basePos);
      for (int i = 1; i < psee$jointCount; i++) {
        Vector3f prev = psee$joints[i - 1];
        Vector3f cur = psee$joints[i];
        Vector3f d = new Vector3f(cur).sub(prev);
        float len = d.length();
        if (len < 1.0e-6f) {
          d.set(0f, 1f, 0f);
        } else {
          d.mul(1.0f / len);
        }
        cur.set(prev).fma(segmentLength, d);
      }
    }
  }

  /**
   * The root copies the current position. Every other joint blends its previous position toward
   * the current one by a weight running from headAlpha to tailAlpha, then both arrays hold the
   * blended point, which clears that joint's verlet velocity.
   */
  @Unique
  private void psee$smoothJoints(float tailAlpha, float headAlpha) {
    if (psee$jointCount < 2) {
      return;
    }

    // Root follows fully; the rest blend from headAlpha to tailAlpha.
    psee$prevJoints[0].set(psee$joints[0]);
    for (int i = 1; i < psee$jointCount; i++) {
      float t = i / (float) (psee$jointCount - 1);
      // Interpolate between headAlpha (small i) -> tailAlpha (large i)
      float alpha = class_3532.method_16439(t, headAlpha, tailAlpha);
      Vector3f prev = psee$prevJoints[i];
      Vector3f cur = psee$joints[i];
      prev.lerp(cur, alpha);
      cur.set(prev);
    }
  }

  /**
   * Makes a single pass outward from the pinned root, pulling each joint to exactly segmentLength
   * from its predecessor along their current direction. Coincident joints fall back to +Y.
   */
  @Unique
  private void psee$enforceLengthsForward(Vector3f basePos, float segmentLength) {
    if (psee$jointCount < 2) {
      return;
    }
    psee$joints[0].set(basePos);
    for (int i = 1; i < psee$jointCount; i++) {
      Vector3f prev = psee$joints[i - 1];
      Vector3f cur = psee$joints[i];
      Vector3f d = new Vector3f(cur).sub(prev);
      float len = d.length();
      if (len < 1.0e-6f) {
        d.set(0f, 1f, 0f);
      } else {
        d.mul(1.0f / len);
      }
      cur.set(prev).fma(segmentLength, d);
    }
  }

  /**
   * Integrates each non-root joint from its stored velocity, with damping and a velocity cap that
   * both weaken toward the tail. It then pins the root and restores bone lengths. Before the first
   * call, joints and prevJoints must come from psee$initJointsIfNeeded or psee$resetStraightChain.
   */
  @Unique
  private void psee$verletStep(
      Vector3f basePos,
      float segmentLength,
      float damping,
      float tailDampEnd,
      float maxVelTailFactor) {
    if (psee$jointCount < 2 || psee$joints == null || psee$prevJoints == null) {
      return;
    }

    final int iterations = 5;
    final float maxVelHeadFactor = 0.55f;

    // Integrate: pos += (pos - prevPos) * damping
    // Head is pinned at basePos but we still store a prev for the root for stable constraint iterations.
    for (int i = 1; i < psee$jointCount; i++) {
      Vector3f cur = psee$joints[i];
      Vector3f prev = psee$prevJoints[i];

      // t runs from 1/(n − 1) for the first free joint to 1 at the tail.
      float t = (psee$jointCount <= 1) ? 1f : (i / (float) (psee$jointCount - 1));
      // The extra damping factor goes from 1 at the head to tailDampEnd at the tail, so the tail
      // keeps less momentum.
      float tailDamp = class_3532.method_16439(t, 1.0f, tailDampEnd);

      float vx = (cur.x - prev.x) * damping * tailDamp;
      float vy = (cur.y - prev.y) * damping * tailDamp;
      float vz = (cur.z - prev.z) * damping * tailDamp;

      // Clamp velocity, scaled by segmentLength, so the tail can't fling.
      float maxVel = segmentLength * class_3532.method_16439(t, maxVelHeadFactor, maxVelTailFactor);
      float velSq = vx * vx + vy * vy + vz * vz;
      float maxVelSq = maxVel * maxVel;
      // Rescales the velocity to the cap length while keeping its direction.
      if (velSq > maxVelSq && velSq > 1.0e-8f) {
        float scale = (float) Math.sqrt(maxVelSq / velSq);
        vx *= scale;
        vy *= scale;
        vz *= scale;
      }

      // The pre-move position becomes the history, so the next step's velocity is this step's
      // displacement.
      prev.set(cur);
      cur.add(vx, vy, vz);
    }

    // Root kinematic.
    psee$prevJoints[0].set(psee$joints[0]);
    psee$joints[0].set(basePos);

    // Constraint iterations to maintain segment lengths.
    for (int iter = 0; iter < iterations; iter++) {
      psee$joints[0].set(basePos);
      for (int i = 1; i < psee$jointCount; i++) {
        Vector3f a = psee$joints[i - 1];
        Vector3f b = psee$joints[i];
        Vector3f d = new Vector3f(b).sub(a);
        float len = d.length();
        if (len < 1.0e-6f) {
          // Degenerate segment: align downward to keep the body "hanging".
          d.set(0f, -1f, 0f);
        } else {
          d.mul(1.0f / len);
        }
        b.set(a).fma(segmentLength, d);
      }
    }
  }

  /**
   * Checks in order: the ritual name, then any of the three tags, then motion. Exceptions from the
   * name or tag checks are ignored and fall through to the next check.
   */
  @Unique
  private static boolean psee$shouldApplyIk(class_1297 entity, Vector3f sunDir) {
    // A ritual name always enables IK.
    try {
      if (entity.method_16914() && entity.method_5797() != null) {
        if (PSEE_RITUAL_WORM_NAME.equals(entity.method_5797().getString())) {
          return true;
        }
      }
    } catch (Throwable ignored) {
    }

    // Allow tags to force IK even if the name isn't present.
    try {
      if (entity.method_5752().contains(PSEE_SUNWARD_TAG)) {
        return true;
      }
      if (entity.method_5752().contains(PSEE_NIGHT_ORBIT_TAG)) {
        return true;
      }
      if (entity.method_5752().contains(PSEE_DESCENT_IK_TAG)) {
        return true;
      }
    } catch (Throwable ignored) {
    }

    // Motion cue: require an upward, roughly sunward velocity.
    class_243 vel = entity.method_18798();
    // A nearly stationary entity never triggers IK from motion alone.
    if (vel == null || vel.method_1027() < 0.0001) {
      return false;
    }
    Vector3f velDir = new Vector3f((float) vel.field_1352, (float) vel.field_1351, (float) vel.field_1350);
    if (velDir.lengthSquared() < 1.0e-8f) {
      return false;
    }
    velDir.normalize();

    // The unit velocity must climb with a Y component of at least 0.05.
    if (velDir.y < 0.05f) {
      return false;
    }

    // Only apply IK when the lift is roughly sunward.
    if (sunDir != null && sunDir.lengthSquared() > 1.0e-8f) {
      Vector3f s = new Vector3f(sunDir).normalize();
      if (velDir.dot(s) < 0.15f) {
        return false;
      }
    }
    return true;
  }

  /**
   * Any exception while reading the name counts as not named.
   */
  @Unique
  private static boolean psee$hasRitualName(class_1297 entity) {
    try {
      return entity != null && entity.method_16914() && entity.method_5797() != null
          && PSEE_RITUAL_WORM_NAME.equals(entity.method_5797().getString());
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Exact membership test in the entity's tag set. A null entity, null tag or exception gives
   * false.
   */
  @Unique
  private static boolean psee$hasTag(class_1297 entity, String tag) {
    if (entity == null || tag == null) {
      return false;
    }
    try {
      return entity.method_5752().contains(tag);
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Returns the unit velocity when it is meaningful. Otherwise it returns a normalized copy of the
   * fallback, leaving the caller's vector untouched, or straight down if the fallback is null or
   * zero.
   */
  @Unique
  private static Vector3f psee$getVelocityDirectionOr(class_1297 entity, Vector3f fallback) {
    if (entity != null) {
      class_243 vel = entity.method_18798();
      if (vel != null && vel.method_1027() >= 0.0001) {
        Vector3f v = new Vector3f((float) vel.field_1352, (float) vel.field_1351, (float) vel.field_1350);
        if (v.lengthSquared() > 1.0e-8f) {
          return v.normalize();
        }
      }
    }
    if (fallback == null) {
      return new Vector3f(0f, -1f, 0f);
    }
    Vector3f f = new Vector3f(fallback);
    if (f.lengthSquared() < 1.0e-8f) {
      f.set(0f, -1f, 0f);
    } else {
      f.normalize();
    }
    return f;
  }

  /**
   * Expects a non-null entity. When the entity is almost still, the sun direction is used with its
   * Y raised to at least 0.02, so (−1,0,0) becomes (−1,0.02,0) before normalizing. The final
   * default is straight up.
   */
  @Unique
  private static Vector3f psee$getTravelDirection(class_1297 entity, Vector3f sunDirFallback) {
    class_243 vel = entity.method_18798();
    if (vel != null && vel.method_1027() >= 0.0001) {
      Vector3f v = new Vector3f((float) vel.field_1352, (float) vel.field_1351, (float) vel.field_1350);
      if (v.lengthSquared() > 1.0e-8f) {
        v.normalize();
        return v;
      }
    }
    if (sunDirFallback != null && sunDirFallback.lengthSquared() > 1.0e-8f) {
      // If we're not moving yet, use the sun direction with a slight minimum upward component.
      Vector3f s = new Vector3f(sunDirFallback);
      if (s.y < 0.02f) {
        s.y = 0.02f;
      }
      return s.normalize();
    }
    return new Vector3f(0f, 1f, 0f);
  }

  /**
   * Turns the world's sky angle for this partial tick into a unit vector in the X–Y plane, with Z
   * always 0. It returns null without a client, world or non-zero vector, and beginFrame then uses
   * straight up.
   */
  @Unique
  private static Vector3f psee$getSunDirection(float tickDelta) {
    class_310 client = class_310.method_1551();
    if (client == null) {
      return null;
    }
    class_638 world = client.field_1687;
    if (world == null) {
      return null;
    }
    float skyAngle = world.method_30274(tickDelta);
    float angle = skyAngle * ((float) Math.PI * 2f);
    float x = -class_3532.method_15374(angle);
    float y = class_3532.method_15362(angle);
    float z = 0f;
    Vector3f dir = new Vector3f(x, y, z);
    if (dir.lengthSquared() < 1.0e-8f) {
      return null;
    }
    return dir.normalize();
  }

  /**
   * Reads the field named "entity" from this class or any superclass. Anything that is not a
   * class_1297 gives null.
   */
  @Unique
  private class_1297 psee$getEntity() {
    Object entityObj = psee$getFieldValueRecursive(this, "entity");
    if (entityObj instanceof class_1297 entity) {
      return entity;
    }
    return null;
  }

  /**
   * Reads the field named "body". A non-List value gives null, and beginFrame then leaves the
   * frame to the original code.
   */
  @Unique
  private List<?> psee$getBody() {
    Object bodyObj = psee$getFieldValue(this, "body");
    if (bodyObj instanceof List<?> list) {
      return list;
    }
    return null;
  }

  /**
   * Calls getVisualPosition(float) found on this class or a superclass. Any failure or
   * non-Vector3f result gives null.
   */
  @Unique
  private Vector3f psee$invokeGetVisualPosition(float tickDelta) {
    try {
      Method m = psee$findMethodRecursive(this.getClass(), "getVisualPosition", float.class);
      Object result = m.invoke(this, tickDelta);
      return (result instanceof Vector3f v) ? v : null;
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Builds an array whose component type is the FlatLit class, sized to the body. Segments that
   * are null or not FlatLit stay null in it. relight(float, FlatLit[]) is tried first, then any
   * two-argument relight, and failures are ignored.
   */
  @Unique
  private void psee$invokeRelightAll(float tickDelta, List<?> body) {
    try {
      Class<?> flatLit = Class.forName("dev.engine_room.flywheel.lib.instance.FlatLit");
      Object array = Array.newInstance(flatLit, body.size());
      for (int i = 0; i < body.size(); i++) {
        Object seg = body.get(i);
        if (seg != null && flatLit.isInstance(seg)) {
          Array.set(array, i, seg);
        }
      }

      Method m = psee$findMethodBestEffort(this.getClass(), "relight", float.class, array.getClass());
      m.invoke(this, tickDelta, array);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Calls a no-argument partialTick on the context. A non-Float result or any failure gives 0.
   */
  @Unique
  private float psee$invokePartialTick(Object context) {
    try {
      Method m = psee$findMethodRecursive(context.getClass(), "partialTick");
      Object result = m.invoke(context);
      return (result instanceof Float f) ? f : 0f;
    } catch (Throwable ignored) {
      return 0f;
    }
  }

  /**
   * Reads scales.getFloat(i). A null scales object, a missing method or a non-Float result gives
   * 1.
   */
  @Unique
  private static float psee$getScale(Object scales, int i) {
    if (scales == null) {
      return 1f;
    }
    try {
      Method m = psee$findMethodRecursive(scales.getClass(), "getFloat", int.class);
      Object result = m.invoke(scales, i);
      return (result instanceof Float f) ? f : 1f;
    } catch (Throwable ignored) {
      return 1f;
    }
  }

  /**
   * A missing method, a non-Boolean result or an exception all read as false.
   */
  @Unique
  private static boolean psee$invokeBoolean(Object obj, String methodName) {
    try {
      Method m = psee$findMethodRecursive(obj.getClass(), methodName);
      Object result = m.invoke(obj);
      return (result instanceof Boolean b) && b;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Anything other than an Integer result, including failure, returns the caller's fallback.
   */
  @Unique
  private static int psee$invokeInt(Object obj, String methodName, int fallback) {
    try {
      Method m = psee$findMethodRecursive(obj.getClass(), methodName);
      Object result = m.invoke(obj);
      return (result instanceof Integer i) ? i : fallback;
    } catch (Throwable ignored) {
      return fallback;
    }
  }

  /**
   * Failures are swallowed, so a segment lacking a method simply skips that transform step.
   */
  @Unique
  private static void psee$invoke(Object target, String methodName, Object... args) {
    try {
      Method m = psee$findMethodByRuntimeArgs(target.getClass(), methodName, args);
      m.invoke(target, args);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Returns null both for a missing field and for a field that holds null.
   */
  @Unique
  private static Object psee$getFieldValue(Object obj, String fieldName) {
    try {
      Field f = psee$findFieldRecursive(obj.getClass(), fieldName);
      return f.get(obj);
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Delegates to psee$getFieldValue, which already searches superclasses.
   */
  @Unique
  private static Object psee$getFieldValueRecursive(Object obj, String fieldName) {
    return psee$getFieldValue(obj, fieldName);
  }

  /**
   * Walks from the given class up through its superclasses and caches the first declared match
   * under the starting class's name. It throws when no class in the hierarchy declares the field.
   */
  @Unique
  private static Field psee$findFieldRecursive(Class<?> clazz, String fieldName) throws NoSuchFieldException {
    String key = clazz.getName() + "#" + fieldName;
    Field cached = PSEE_FIELD_CACHE.get(key);
    if (cached != null) {
      return cached;
    }

    Class<?> current = clazz;
    while (current != null) {
      try {
        Field f = current.getDeclaredField(fieldName);
        f.setAccessible(true);
        PSEE_FIELD_CACHE.put(key, f);
        return f;
      } catch (NoSuchFieldException ignored) {
        current = current.getSuperclass();
      }
    }
    throw new NoSuchFieldException(fieldName);
  }

  /**
   * The key lists every parameter type name, writing "null" for null entries, so overloads with
   * different signatures are cached separately.
   */
  @Unique
  private static Method psee$findMethodRecursive(Class<?> clazz, String methodName, Class<?>... paramTypes)
      throws NoSuchMethodException {
    StringBuilder keyBuilder = new StringBuilder(clazz.getName()).append('#').append(methodName).append('(');
    for (Class<?> p : paramTypes) {
      keyBuilder.append(p == null ? "null" : p.getName()).append(',');
    }
    keyBuilder.append(')');
    String key = keyBuilder.toString();
    Method cached = PSEE_METHOD_CACHE.get(key);
    if (cached != null) {
      return cached;
    }

    Class<?> current = clazz;
    while (current != null) {
      try {
        Method m = current.getDeclaredMethod(methodName, paramTypes);
        m.setAccessible(true);
        PSEE_METHOD_CACHE.put(key, m);
        return m;
      } catch (NoSuchMethodException ignored) {
        current = current.getSuperclass();
      }
    }
    throw new NoSuchMethodException(methodName);
  }

  /**
   * Tries the exact signature first. If that fails, it returns the first declared method with the
   * same name and parameter count, checking subclasses before superclasses. That match is not
   * cached, and the JVM does not specify the order of declared methods within one class.
   */
  @Unique
  private static Method psee$findMethodBestEffort(Class<?> clazz, String methodName, Class<?>... paramTypes)
      throws NoSuchMethodException {
    try {
      return psee$findMethodRecursive(clazz, methodName, paramTypes);
    } catch (NoSuchMethodException ignored) {
      // Fallback: match by name and parameter count only.
      Class<?> current = clazz;
      while (current != null) {
        for (Method m : current.getDeclaredMethods()) {
          if (!m.getName().equals(methodName)) {
            continue;
          }
          if (m.getParameterCount() != paramTypes.length) {
            continue;
          }
          m.setAccessible(true);
          return m;
        }
        current = current.getSuperclass();
      }
      throw new NoSuchMethodException(methodName);
    }
  }

  /**
   * A null argument matches any parameter. Primitive parameters match only a float parameter
   * paired with a boxed Float, so int, double or boolean overloads are never chosen here. The
   * first accepted overload wins.
   */
  @Unique
  private static Method psee$findMethodByRuntimeArgs(Class<?> clazz, String methodName, Object[] args)
      throws NoSuchMethodException {
    // Pick an overload whose parameters accept the runtime argument classes.
    // Primitive parameters only match when they are float and the argument is a boxed Float.
    Class<?> current = clazz;
    while (current != null) {
      for (Method m : current.getDeclaredMethods()) {
        if (!m.getName().equals(methodName)) {
          continue;
        }
        if (m.getParameterCount() != args.length) {
          continue;
        }
        Class<?>[] params = m.getParameterTypes();
        boolean ok = true;
        for (int i = 0; i < params.length; i++) {
          Object arg = args[i];
          if (arg == null) {
            continue;
          }
          Class<?> param = params[i];
          if (param.isPrimitive()) {
            if (param == float.class && arg instanceof Float) {
              continue;
            }
            ok = false;
            break;
          }
          if (!param.isAssignableFrom(arg.getClass())) {
            ok = false;
            break;
          }
        }
        if (ok) {
          m.setAccessible(true);
          return m;
        }
      }
      // When no class in the hierarchy has a matching overload, the fallback below runs with an
      // all-null type array of the same length.
      current = current.getSuperclass();
    }

    // Final fallback: best effort lookup with the same parameter count.
    return psee$findMethodBestEffort(clazz, methodName, new Class[args.length]);
  }
}
