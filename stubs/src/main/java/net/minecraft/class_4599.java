// Stand-in for Minecraft 1.20.1 BufferBuilderStorage (intermediary class_4599).
package net.minecraft;

import java.util.List;

/** The client's effect vertex consumer provider, which records what it draws. */
public class class_4599 {
    private final class_4597.class_4598 effectVertexConsumers = new class_4597.class_4598();

    /** getEffectVertexConsumers. */
    public class_4597.class_4598 method_23001() {
        return effectVertexConsumers;
    }

    /** Draws what is left in the provider and returns everything drawn since the last call. */
    public List<class_4597.HostDraw> hostFinishFrame() {
        effectVertexConsumers.hostDrawAll();
        return effectVertexConsumers.hostTakeDraws();
    }
}
