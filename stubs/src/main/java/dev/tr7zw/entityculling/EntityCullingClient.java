// Stand-in for the Entity Culling mod (mod id entityculling): its client tick that culls entities out of view.
package dev.tr7zw.entityculling;

import dev.tr7zw.entityculling.versionless.access.Cullable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each client tick, marks entities far away (beyond {@link #MAX_DISTANCE}) or well behind the camera as culled,
 * unless something asked for them to stay visible with {@link Cullable#setTimeout()}. Culled entities are not drawn.
 */
public class EntityCullingClient implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("EntityCulling");
    /** Entities farther than this many blocks from the camera are culled. */
    public static final double MAX_DISTANCE = 128.0;
    /** Entities behind the camera closer than this are still drawn. */
    public static final double BEHIND_GRACE = 8.0;
    /** How long setTimeout() keeps an entity visible, in client ticks. */
    public static final long TIMEOUT_TICKS = 20;
    /** Client ticks since start; the clock of setTimeout(). */
    public static long ticks;

    private final Map<Integer, String> lastState = new HashMap<>();

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(this::cull);
        installRenderSkip();
    }

    /** Tells the client's entity render (and culling-aware visuals) to skip culled entities. */
    private static void installRenderSkip() {
        class_310.hostEntityRenderSkip = e -> e instanceof Cullable c && c.isCulled();
    }

    private void cull(class_310 client) {
        ticks++;
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        class_243 eye = client.field_1724.method_19538().method_1031(0.0, client.field_1724.method_5751(), 0.0);
        double yaw = Math.toRadians(client.field_1724.method_36454());
        double pitch = Math.toRadians(client.field_1724.method_36455());
        double lx = -Math.sin(yaw) * Math.cos(pitch);
        double ly = -Math.sin(pitch);
        double lz = Math.cos(yaw) * Math.cos(pitch);

        double r = 1024.0;
        class_238 box = new class_238(eye.field_1352 - r, eye.field_1351 - r, eye.field_1350 - r,
                eye.field_1352 + r, eye.field_1351 + r, eye.field_1350 + r);
        List<class_1297> entities = client.field_1687.method_8333(client.field_1724, box, e -> true);
        Map<Integer, String> seen = new HashMap<>();
        for (class_1297 e : entities) {
            if (!(e instanceof Cullable c)) {
                continue;
            }
            class_243 pos = e.method_19538();
            double dx = pos.field_1352 - eye.field_1352;
            double dy = pos.field_1351 - eye.field_1351;
            double dz = pos.field_1350 - eye.field_1350;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            boolean behind = dist > BEHIND_GRACE && (dx * lx + dy * ly + dz * lz) < 0.0;
            boolean far = dist > MAX_DISTANCE;
            String state;
            if (c.isForcedVisible()) {
                c.setCulled(false);
                state = (far || behind) ? "kept visible (timeout)" : "visible";
            } else {
                c.setCulled(far || behind);
                state = far ? "culled (" + Math.round(dist) + " blocks away)" : behind ? "culled (behind the camera)" : "visible";
            }
            seen.put(e.method_5628(), state);
            String before = lastState.get(e.method_5628());
            if (!state.equals(before) && !(before == null && state.equals("visible"))) {
                LOGGER.info("entity #{} {}", e.method_5628(), state);
            }
        }
        lastState.clear();
        lastState.putAll(seen);
    }
}
