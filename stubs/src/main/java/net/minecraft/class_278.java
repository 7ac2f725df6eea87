// Stand-in for Minecraft 1.20.1 Uniform (intermediary class_278).
package net.minecraft;

/** A shader uniform: a name and its float values. A dummy uniform takes values and keeps none. */
public class class_278 {
    private final String name;
    private final float[] values;
    private final boolean dummy;
    private boolean setByCode;

    public class_278(String name, float[] values) {
        this(name, values, false);
    }

    private class_278(String name, float[] values, boolean dummy) {
        this.name = name;
        this.values = values.clone();
        this.dummy = dummy;
    }

    /** A uniform that ignores what it is given (asked for by a name the program does not have). */
    public static class_278 hostDummy(String name) {
        return new class_278(name, new float[4], true);
    }

    /** set(float). */
    public void method_1251(float value) {
        put(value);
    }

    /** set(float, float). */
    public void method_1255(float x, float y) {
        put(x, y);
    }

    private void put(float... given) {
        if (dummy) {
            return;
        }
        System.arraycopy(given, 0, values, 0, Math.min(given.length, values.length));
        setByCode = true;
    }

    public String hostName() {
        return name;
    }

    public float[] hostValues() {
        return values.clone();
    }

    public boolean hostIsDummy() {
        return dummy;
    }

    /** True once code set a value (declared defaults do not count). */
    public boolean hostSetByCode() {
        return setByCode;
    }
}
