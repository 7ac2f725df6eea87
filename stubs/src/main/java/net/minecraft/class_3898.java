// Stand-in for Minecraft 1.20.1 ThreadedAnvilChunkStorage (intermediary class_3898).
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A server world's entity trackers: one per entity, deciding which players see it. */
public class class_3898 {
    private final Map<Integer, class_3208> trackers = new LinkedHashMap<>();

    public void hostLoadEntity(class_1297 entity) {
        trackers.putIfAbsent(entity.method_5628(), new class_3208(entity));
    }

    public void hostUnloadEntity(class_1297 entity) {
        trackers.remove(entity.method_5628());
    }

    /** The entities (other than the viewer) whose tracking distance reaches the viewer horizontally. */
    public List<class_1297> hostTrackedBy(class_1297 viewer) {
        List<class_1297> seen = new ArrayList<>();
        for (class_3208 tracker : new ArrayList<>(trackers.values())) {
            class_1297 entity = tracker.field_18247;
            if (entity == viewer || entity.method_31481()) {
                continue;
            }
            double dx = entity.method_23317() - viewer.method_23317();
            double dz = entity.method_23321() - viewer.method_23321();
            if (tracker.method_22844() >= Math.sqrt(dx * dx + dz * dz)) {
                seen.add(entity);
            }
        }
        return seen;
    }

    /** EntityTracker: follows one entity for the players that can see it. */
    public class class_3208 {
        /** entity. */
        private final class_1297 field_18247;

        class_3208(class_1297 entity) {
            this.field_18247 = entity;
        }

        /** getMaxTrackDistance: the entity type's tracking range in blocks. */
        public int method_22844() {
            return field_18247.hostType().hostMaxTrackRange;
        }
    }
}
