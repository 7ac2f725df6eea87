// Stand-in for Minecraft 1.20.1 StateManager (intermediary class_2689).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Every state of an owner: the product of its properties' values; the first is the default. */
public class class_2689<O, S extends class_2688<O, S>> {
    private final List<S> states;

    /** Makes a state from its owner and property values. */
    @FunctionalInterface
    public interface HostFactory<O, S> {
        S create(O owner, Map<class_2769<?>, Comparable<?>> entries);
    }

    private class_2689(O owner, Map<String, class_2769<?>> properties, HostFactory<O, S> factory) {
        List<Map<class_2769<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (class_2769<?> p : properties.values()) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.hostValues()) {
                    Map<class_2769<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        Map<Map<class_2769<?>, Comparable<?>>, S> table = new LinkedHashMap<>();
        List<S> all = new ArrayList<>();
        for (Map<class_2769<?>, Comparable<?>> c : combos) {
            S state = factory.create(owner, c);
            table.put(c, state);
            all.add(state);
        }
        Map<Map<class_2769<?>, Comparable<?>>, S> shared = Collections.unmodifiableMap(table);
        for (S s : all) {
            s.hostSetSiblings(shared);
        }
        this.states = Collections.unmodifiableList(all);
    }

    public S method_11664() {
        return states.get(0);
    }

    /** Collects the properties of an owner (StateManager.Builder). */
    public static class class_2690<O, S extends class_2688<O, S>> {
        private final O owner;
        private final Map<String, class_2769<?>> properties = new LinkedHashMap<>();

        public class_2690(O owner) {
            this.owner = owner;
        }

        public class_2690<O, S> method_11667(class_2769<?>... props) {
            for (class_2769<?> p : props) {
                // This stub checks only for duplicate names and value counts, while Minecraft also
                // rejects property names and value names made of characters other than lowercase
                // letters, digits and underscores.
                if (properties.containsKey(p.hostName())) {
                    throw new IllegalArgumentException(owner + " has property " + p.hostName() + " twice");
                }
                if (p.hostValues().size() <= 1) {
                    throw new IllegalArgumentException(owner + " attempted use property " + p.hostName() + " with <= 1 possible values");
                }
                properties.put(p.hostName(), p);
            }
            return this;
        }

        public class_2689<O, S> hostBuild(HostFactory<O, S> factory) {
            return new class_2689<>(owner, properties, factory);
        }
    }
}
