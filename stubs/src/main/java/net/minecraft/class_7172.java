// Stand-in for Minecraft 1.20.1 SimpleOption (intermediary class_7172).
package net.minecraft;

import java.util.Objects;
import java.util.function.Consumer;

/** One game option: a value with a default, and a callback run when the value changes. */
public class class_7172<T> {
    private final String key;
    private final Consumer<T> changeCallback;
    private T value;

    public class_7172(String key, T defaultValue, Consumer<T> changeCallback) {
        this.key = key;
        this.value = defaultValue;
        this.changeCallback = changeCallback;
    }

    /** getValue. */
    public T method_41753() {
        return value;
    }

    /** setValue: stores it and runs the callback when it differs. */
    public void method_41748(T newValue) {
        Objects.requireNonNull(newValue, key);
        if (!newValue.equals(value)) {
            value = newValue;
            if (changeCallback != null) {
                changeCallback.accept(newValue);
            }
        }
    }
}
