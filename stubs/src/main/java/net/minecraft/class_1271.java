// Stand-in for Minecraft 1.20.1 TypedActionResult (intermediary class_1271).
package net.minecraft;

/** The result of an action and the value it leaves (e.g. the stack in hand after using an item). */
public class class_1271<T> {
    /** The kind of result (ActionResult). */
    public enum HostResult {
        SUCCESS, CONSUME, PASS, FAIL;
    }

    private final HostResult result;
    private final T value;

    public class_1271(HostResult result, T value) {
        this.result = result;
        this.value = value;
    }

    public static <T> class_1271<T> method_22427(T value) {
        return new class_1271<>(HostResult.SUCCESS, value);
    }

    public static <T> class_1271<T> method_22428(T value) {
        return new class_1271<>(HostResult.CONSUME, value);
    }

    public static <T> class_1271<T> method_22430(T value) {
        return new class_1271<>(HostResult.PASS, value);
    }

    public static <T> class_1271<T> method_22431(T value) {
        return new class_1271<>(HostResult.FAIL, value);
    }

    public T hostValue() {
        return value;
    }

    @Override
    public String toString() {
        return result + "(" + value + ")";
    }
}
