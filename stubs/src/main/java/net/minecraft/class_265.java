// Stand-in for Minecraft 1.20.1 VoxelShape (intermediary class_265).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A shape made of boxes (block-local coordinates, one block = 0..1). */
public class class_265 {
    private final List<class_238> boxes;

    class_265(List<class_238> boxes) {
        this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    public void method_1089(class_259.class_260 consumer) {
        for (class_238 b : boxes) {
            consumer.hostConsume(b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324);
        }
    }

    /** True when the shape encloses no volume. */
    public boolean method_1110() {
        for (class_238 b : boxes) {
            if (b.field_1320 > b.field_1323 && b.field_1325 > b.field_1322 && b.field_1324 > b.field_1321) {
                return false;
            }
        }
        return true;
    }

    public List<class_238> hostBoxes() {
        return boxes;
    }

    /** The smallest box around the shape, or null when empty. */
    public class_238 hostBounds() {
        if (boxes.isEmpty()) {
            return null;
        }
        double x1 = Double.MAX_VALUE, y1 = Double.MAX_VALUE, z1 = Double.MAX_VALUE;
        double x2 = -Double.MAX_VALUE, y2 = -Double.MAX_VALUE, z2 = -Double.MAX_VALUE;
        for (class_238 b : boxes) {
            x1 = Math.min(x1, b.field_1323);
            y1 = Math.min(y1, b.field_1322);
            z1 = Math.min(z1, b.field_1321);
            x2 = Math.max(x2, b.field_1320);
            y2 = Math.max(y2, b.field_1325);
            z2 = Math.max(z2, b.field_1324);
        }
        return new class_238(x1, y1, z1, x2, y2, z2);
    }
}
