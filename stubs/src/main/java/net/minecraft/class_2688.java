// Stand-in for Minecraft 1.20.1 State (intermediary class_2688).
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A state of an owner (a block): one value per property; {@code with} finds the sibling state. */
public abstract class class_2688<O, S> {
    protected final O owner;
    private final Map<class_2769<?>, Comparable<?>> entries;
    private Map<Map<class_2769<?>, Comparable<?>>, S> siblings = Collections.emptyMap();

    protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> entries) {
        this.owner = owner;
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    /** Called by the state manager once every state of the owner exists. */
    void hostSetSiblings(Map<Map<class_2769<?>, Comparable<?>>, S> all) {
        this.siblings = all;
    }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = entries.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.hostType().cast(value);
    }

    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) {
        if (!entries.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.hostValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner
                    + ", it is not an allowed value");
        }
        Map<class_2769<?>, Comparable<?>> key = new LinkedHashMap<>(entries);
        key.put(property, value);
        S found = siblings.get(key);
        if (found == null) {
            throw new IllegalStateException("No state " + key + " for " + owner);
        }
        return found;
    }

    public Map<class_2769<?>, Comparable<?>> hostEntries() {
        return entries;
    }

    /** "[facing=north,...]" or "" without properties. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String hostPropertiesString() {
        if (entries.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (Map.Entry<class_2769<?>, Comparable<?>> e : entries.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            class_2769 p = e.getKey();
            sb.append(p.hostName()).append('=').append(p.hostValueName((Comparable) e.getValue()));
        }
        return sb.append(']').toString();
    }

    @Override
    public String toString() {
        return owner + hostPropertiesString();
    }
}
