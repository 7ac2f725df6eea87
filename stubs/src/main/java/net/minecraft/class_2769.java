// Stand-in for Minecraft 1.20.1 Property (intermediary class_2769).
package net.minecraft;

import java.util.List;

/** A block state property: a name and the values it can take. */
public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected class_2769(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String hostName() {
        return name;
    }

    public Class<T> hostType() {
        return type;
    }

    /** Every value, in order. */
    public abstract List<T> hostValues();

    /** The lower-case name of a value. */
    public abstract String hostValueName(T value);

    /** The value with that name, or null. */
    public T hostParse(String valueName) {
        for (T v : hostValues()) {
            if (hostValueName(v).equals(valueName)) {
                return v;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Property{name=" + name + ", clazz=" + type.getSimpleName() + ", values=" + hostValues() + "}";
    }
}
