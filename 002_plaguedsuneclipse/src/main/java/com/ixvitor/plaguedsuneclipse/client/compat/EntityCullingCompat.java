/*
 * Each tick, when EntityCulling is loaded, finds ritual skyworms in a cube around field_1724 and
 * reflectively clears their culled and out-of-camera flags, so EntityCulling won't hide them. It
 * also calls setTimeout on each one when that method exists. ensureChecked runs the mod check and
 * the reflection lookup only once, on the first tick that has both fields set. Its result in
 * available gates every later call, so a missing mod or a changed interface makes tick do nothing
 * for the rest of the session.
 */
package com.ixvitor.plaguedsuneclipse.client.compat;

import com.ixvitor.plaguedsuneclipse.compat.NeepMeatCompat;

import java.lang.reflect.Method;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class EntityCullingCompat {

    /**
     * Mod id checked through FabricLoader; when the mod is absent, the Cullable class is never
     * looked up by name.
     */
    private static final String MOD_ENTITYCULLING = "entityculling";

    // EntityCulling's Cullable interface, accessed reflectively
    private static final String EC_CULLABLE =
            "dev.tr7zw.entityculling.versionless.access.Cullable";

    /**
     * checked makes the lookup one-shot; available is set true only after cullableClass, setCulled
     * and setOutOfCamera have all resolved, so tick invokes them without null checks.
     */
    private static boolean checked;
    private static boolean available;

    private static Class<?> cullableClass;
    private static Method setCulled;
    private static Method setOutOfCamera;
    private static Method setTimeout;

    private EntityCullingCompat() {}

    public static void tick(class_310 client) {
        // Returning before ensureChecked means the one-time lookup waits until both fields are
        // non-null.
        if (client == null || client.field_1687 == null || client.field_1724 == null) return;
        ensureChecked();
        if (!available) return;

        // Scan nearby entities and unhide/show skyworms so EntityCulling won't remove them.
        class_243 p = client.field_1724.method_19538();
        // r is a half-width, so the box spans 1024 units per axis; for example, a position with x
        // = 100 covers x from -412 to 612.
        double r = 512.0;
        class_238 aabb = new class_238(p.field_1352 - r, p.field_1351 - r, p.field_1350 - r,
                p.field_1352 + r, p.field_1351 + r, p.field_1350 + r);

        List<class_1297> nearby;
        try {
            // The predicate narrows the list to skyworms, so the reflective work below runs only
            // on those.
            nearby = client.field_1687.method_8333(client.field_1724, aabb, NeepMeatCompat::isRitualSkyworm);
        } catch (Throwable ignored) {
            // If we can't scan entities for whatever reason, don't crash the client.
            return;
        }

        for (class_1297 e : nearby) {
            if (e == null) continue;
            try {
                // isInstance is used because the interface is only known through reflection;
                // entities that don't implement it are skipped.
                if (!cullableClass.isInstance(e)) continue;

                // Culled skyworms: make them visible again and refresh the culling timeout.
                setCulled.invoke(e, false);
                setOutOfCamera.invoke(e, false);

                // Left null when the interface had no no-arg setTimeout at lookup time.
                if (setTimeout != null) {
                    setTimeout.invoke(e);
                }
            } catch (Throwable ignored) {
                // Keep try/catch per-entity so one odd entity can't break ritual visuals.
            }
        }
    }

    private static void ensureChecked() {
        if (checked) return;
        checked = true;

        if (!FabricLoader.getInstance().isModLoaded(MOD_ENTITYCULLING)) {
            available = false;
            return;
        }

        // Any failure leaves available false, so tick returns early and never uses a partly
        // resolved set of methods.
        try {
            cullableClass = Class.forName(EC_CULLABLE);
            setCulled = cullableClass.getMethod("setCulled", boolean.class);
            setOutOfCamera = cullableClass.getMethod("setOutOfCamera", boolean.class);
            // Optional (be version-tolerant)
            try {
                setTimeout = cullableClass.getMethod("setTimeout");
            } catch (Throwable ignored) {
                setTimeout = null;
            }
            available = true;
        } catch (Throwable ignored) {
            available = false;
        }
    }
}
