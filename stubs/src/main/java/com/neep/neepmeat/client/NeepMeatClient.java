// Stand-in for the NeepMeat mod's client start: one SkywormVisual per skyworm, run each frame.
package com.neep.neepmeat.client;

import com.neep.neepmeat.client.instance.SkywormVisual;
import com.neep.neepmeat.entity.SkywormEntity;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import host.Out;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Keeps a {@link SkywormVisual} for every skyworm in the client world, calls its beginFrame each frame, and prints
 * {@code [render] skyworm visual ...} lines when the set of drawn worms (or how they are posed) changes. Worms the
 * client's entity render skips (culled by Entity Culling) are not drawn.
 */
public class NeepMeatClient implements ClientModInitializer {
    private final Map<Integer, SkywormVisual> visuals = new TreeMap<>();
    private String lastDrawn = "";

    /** The frame's context for the visuals. */
    private record FrameContext(float partialTick) implements DynamicVisual.Context {
    }

    @Override
    public void onInitializeClient() {
        WorldRenderEvents.LAST.register(context -> frame(context.tickDelta()));
    }

    private void frame(float partialTick) {
        class_310 client = class_310.method_1551();
        List<class_1297> worms = new ArrayList<>();
        if (client.field_1687 != null && client.field_1724 != null) {
            class_243 p = client.field_1724.method_19538();
            double r = 2048.0;
            class_238 box = new class_238(p.field_1352 - r, p.field_1351 - r, p.field_1350 - r,
                    p.field_1352 + r, p.field_1351 + r, p.field_1350 + r);
            worms = client.field_1687.method_8333(client.field_1724, box, e -> e instanceof SkywormEntity && !e.method_31481());
        }
        Map<Integer, SkywormEntity> present = new TreeMap<>();
        for (class_1297 e : worms) {
            present.put(e.method_5628(), (SkywormEntity) e);
        }
        visuals.entrySet().removeIf(en -> present.get(en.getKey()) != en.getValue().hostEntity());
        for (Map.Entry<Integer, SkywormEntity> en : present.entrySet()) {
            visuals.computeIfAbsent(en.getKey(), id -> new SkywormVisual(en.getValue()));
        }

        FrameContext context = new FrameContext(partialTick);
        Predicate<class_1297> skip = class_310.hostEntityRenderSkip;
        StringBuilder key = new StringBuilder();
        List<String> lines = new ArrayList<>();
        for (Map.Entry<Integer, SkywormVisual> en : visuals.entrySet()) {
            SkywormVisual visual = en.getValue();
            visual.hostResetFrame();
            visual.beginFrame(context);
            if (skip != null && skip.test(visual.hostEntity())) {
                continue;
            }
            String pose = visual.hostOwnFrame() ? "hanging body" : "body posed by another mod";
            key.append(en.getKey()).append(':').append(pose).append(';');
            class_243 pos = visual.hostEntity().method_19538();
            lines.add(String.format("skyworm visual #%d at %d, %d, %d (%d segments, %s)", en.getKey(),
                    Math.round(pos.field_1352), Math.round(pos.field_1351), Math.round(pos.field_1350),
                    visual.hostBody().size(), pose));
        }
        if (!key.toString().equals(lastDrawn)) {
            if (lines.isEmpty()) {
                Out.render("no skyworm visuals drawn");
            }
            lines.forEach(Out::render);
            lastDrawn = key.toString();
        }
    }
}
