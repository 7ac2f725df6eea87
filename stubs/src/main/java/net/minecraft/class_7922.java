// Stand-in for Minecraft 1.20.1 DefaultedRegistry (intermediary class_7922).
package net.minecraft;

/** A registry that answers unknown ids with its default entry (once that is registered). */
public class class_7922<T> extends class_2378<T> {
    private final class_2960 defaultId;

    public class_7922(class_2960 registryId, class_2960 defaultId) {
        super(registryId);
        this.defaultId = defaultId;
    }

    @Override
    public T method_10223(class_2960 entryId) {
        T found = super.method_10223(entryId);
        return found != null ? found : super.method_10223(defaultId);
    }

    @Override
    public class_2960 method_10221(T entry) {
        class_2960 found = super.method_10221(entry);
        return found != null ? found : defaultId;
    }
}
