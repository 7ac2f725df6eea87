// Stand-in for Minecraft 1.20.1 ItemEntity (intermediary class_1542).
package net.minecraft;

/** A dropped item stack lying in the world; it disappears after five minutes. */
public class class_1542 extends class_1297 {
    private static final int DESPAWN_AGE = 6000;

    private class_1799 stack = class_1799.field_8037;

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) {
        super(type, world);
    }

    /** A dropped stack at a position. */
    public static class_1542 hostCreate(class_1937 world, double x, double y, double z, class_1799 stack) {
        class_1542 entity = new class_1542(class_1299.hostItem, world);
        entity.method_23327(x, y, z);
        entity.stack = stack;
        return entity;
    }

    @Override
    public void hostTick() {
        super.hostTick();
        if (!method_37908().field_9236 && (field_6012 >= DESPAWN_AGE || stack.method_7960())) {
            method_31472();
        }
    }
}
