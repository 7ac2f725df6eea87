// Stand-in for Minecraft 1.20.1 BufferBuilderStorage (intermediary class_4599).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** The client's vertex consumer providers (entity and effect), which record what they draw. */
public class class_4599 {
    private final class_4597.class_4598 entityVertexConsumers = new class_4597.class_4598();
    private final class_4597.class_4598 effectVertexConsumers = new class_4597.class_4598();

    /** getEntityVertexConsumers. */
    public class_4597.class_4598 method_23000() {
        return entityVertexConsumers;
    }

    /** getEffectVertexConsumers. */
    public class_4597.class_4598 method_23001() {
        return effectVertexConsumers;
    }

    /** Draws what is left in both providers and returns everything drawn since the last call. */
    public List<class_4597.HostDraw> hostFinishFrame() {
        entityVertexConsumers.hostDrawAll();
        effectVertexConsumers.hostDrawAll();
        List<class_4597.HostDraw> all = new ArrayList<>(entityVertexConsumers.hostTakeDraws());
        all.addAll(effectVertexConsumers.hostTakeDraws());
        return all;
    }
}
