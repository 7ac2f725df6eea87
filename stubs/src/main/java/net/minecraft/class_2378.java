// Stand-in for Minecraft 1.20.1 Registry (intermediary class_2378).
package net.minecraft;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A registry: entries by id, in registration order; returns what was registered. */
public class class_2378<T> {
    private final class_2960 id;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> idOf = new IdentityHashMap<>();

    public class_2378(class_2960 registryId) {
        this.id = registryId;
    }

    /** Registers an entry and returns it. */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        registry.hostRegister(id, entry);
        return entry;
    }

    /**
     * This stub never freezes, so entries can be registered at any time, while Minecraft freezes
     * its registries after startup and then throws on further registration.
     */
    protected synchronized void hostRegister(class_2960 entryId, T entry) {
        if (entryId == null || entry == null) {
            throw new NullPointerException("Registry " + id + ": null id or entry");
        }
        if (byId.containsKey(entryId)) {
            throw new IllegalStateException("Registry " + id + ": duplicate id " + entryId);
        }
        if (idOf.containsKey(entry)) {
            throw new IllegalStateException("Registry " + id + ": entry already registered as " + idOf.get(entry));
        }
        byId.put(entryId, entry);
        idOf.put(entry, entryId);
    }

    /** The entry with that id, or null. */
    public T method_10223(class_2960 entryId) {
        class_7923.hostBootstrap();
        synchronized (this) {
            return entryId == null ? null : byId.get(entryId);
        }
    }

    /** The id of that entry, or null. */
    public class_2960 method_10221(T entry) {
        class_7923.hostBootstrap();
        synchronized (this) {
            return entry == null ? null : idOf.get(entry);
        }
    }

    public boolean method_10250(class_2960 entryId) {
        class_7923.hostBootstrap();
        synchronized (this) {
            return byId.containsKey(entryId);
        }
    }

    public class_2960 hostRegistryId() {
        return id;
    }

    public Set<class_2960> hostIds() {
        class_7923.hostBootstrap();
        synchronized (this) {
            return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
        }
    }
}
