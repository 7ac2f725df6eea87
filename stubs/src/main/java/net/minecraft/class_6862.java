// Stand-in for Minecraft 1.20.1 TagKey (intermediary class_6862).
package net.minecraft;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A tag of a registry. In the stand-in the tag itself holds the ids of its members; there is one instance per
 * (registry, id), so members added anywhere are seen everywhere.
 */
public final class class_6862<T> {
    private static final Map<String, class_6862<?>> INTERNED = new ConcurrentHashMap<>();

    private final class_2960 registry;
    private final class_2960 id;
    private final Set<class_2960> members = ConcurrentHashMap.newKeySet();

    private class_6862(class_2960 registry, class_2960 id) {
        this.registry = registry;
        this.id = id;
    }

    /** The tag with that id in that registry (e.g. minecraft:block, minecraft:logs). */
    @SuppressWarnings("unchecked")
    public static <T> class_6862<T> hostOf(class_2960 registry, class_2960 id) {
        return (class_6862<T>) INTERNED.computeIfAbsent(registry + " " + id, k -> new class_6862<>(registry, id));
    }

    public class_6862<T> hostAdd(class_2960 memberId) {
        members.add(memberId);
        return this;
    }

    public boolean hostContains(class_2960 memberId) {
        return memberId != null && members.contains(memberId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_6862<?> t && t.registry.equals(registry) && t.id.equals(id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registry, id);
    }
}
