// Stand-in for Minecraft 1.20.1 EntityType (intermediary class_1299).
package net.minecraft;

import java.util.function.BiFunction;

/** A kind of entity: how to make one, its size and how far players track it. */
public class class_1299<T extends class_1297> {
    /** minecraft:player (players are made by the server, not by this type). */
    public static final class_1299<class_1657> hostPlayer = register("player", new class_1299<>(null, 80, 0.6F, 1.8F, 1.62F));
    /** minecraft:item. */
    public static final class_1299<class_1542> hostItem = register("item", new class_1299<>(class_1542::new, 64, 0.25F, 0.25F, 0.2125F));

    private final BiFunction<class_1299<T>, class_1937, T> factory;
    /** Tracking range in blocks. */
    public final int hostMaxTrackRange;
    private final float width;
    private final float height;
    private final float eyeHeight;

    private class_1299(BiFunction<class_1299<T>, class_1937, T> factory, int maxTrackRange, float width, float height,
            float eyeHeight) {
        this.factory = factory;
        // Minecraft's EntityType counts this tracking range in chunks, not blocks, and multiplies
        // it by 16 when tracking.
        this.hostMaxTrackRange = maxTrackRange;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    /** A new entity type with a 1x1 block size (register it in class_7923.field_41177 yourself). */
    public static <T extends class_1297> class_1299<T> hostCreate(BiFunction<class_1299<T>, class_1937, T> factory,
            int maxTrackRange) {
        return hostCreate(factory, maxTrackRange, 1.0F, 1.0F);
    }

    /** A new entity type of the given size. */
    public static <T extends class_1297> class_1299<T> hostCreate(BiFunction<class_1299<T>, class_1937, T> factory,
            int maxTrackRange, float width, float height) {
        return new class_1299<>(factory, maxTrackRange, width, height, height * 0.85F);
    }

    private static <T extends class_1297> class_1299<T> register(String path, class_1299<T> type) {
        return class_2378.method_10230(class_7923.field_41177, new class_2960("minecraft", path), type);
    }

    /** create(world): a new entity of this type, not yet spawned (null when the type cannot be made so). */
    public T method_5883(class_1937 world) {
        return factory == null ? null : factory.apply(this, world);
    }

    public float hostWidth() {
        return width;
    }

    public float hostHeight() {
        return height;
    }

    public float hostEyeHeight() {
        return eyeHeight;
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41177.method_10221(this);
        return id == null ? "EntityType" : id.toString();
    }
}
