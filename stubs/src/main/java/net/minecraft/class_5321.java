// Stand-in for Minecraft 1.20.1 RegistryKey (intermediary class_5321).
package net.minecraft;

import java.util.Objects;

/** The key of an entry in a registry: the registry's id and the entry's id. */
public final class class_5321<T> {
    private final class_2960 registry;
    private final class_2960 value;

    private class_5321(class_2960 registry, class_2960 value) {
        this.registry = registry;
        this.value = value;
    }

    public static <T> class_5321<T> hostOf(class_2960 registry, class_2960 value) {
        return new class_5321<>(registry, value);
    }

    /** The id of the entry. */
    public class_2960 hostValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5321<?> k && k.registry.equals(registry) && k.value.equals(value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registry, value);
    }
}
