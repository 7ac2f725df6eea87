// Stand-in for Minecraft 1.20.1 TypedActionResult (intermediary class_1271).
package net.minecraft;

/** The value an action leaves (e.g. the stack in hand after using an item); the kind of result is not kept. */
public class class_1271<T> {
    private final T value;

    public class_1271(T value) {
        this.value = value;
    }

    public static <T> class_1271<T> method_22427(T value) {
        return new class_1271<>(value);
    }

    public static <T> class_1271<T> method_22428(T value) {
        return new class_1271<>(value);
    }

    public static <T> class_1271<T> method_22430(T value) {
        return new class_1271<>(value);
    }

    public static <T> class_1271<T> method_22431(T value) {
        return new class_1271<>(value);
    }

    public T hostValue() {
        return value;
    }
}
