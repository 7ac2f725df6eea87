// Stand-in for Minecraft 1.20.1 GameRules (intermediary class_1928).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/** The game rules of a server: one value per registered key, made on first use from the key's default. */
public class class_1928 {
    /** DO_DAYLIGHT_CYCLE. */
    public static final class_4313<class_4310> field_19396 = hostRegisterBoolean("doDaylightCycle", true);

    private final Map<class_4313<?>, class_4315<?>> rules = new HashMap<>();

    /** Adds a boolean rule that every GameRules has. */
    public static class_4313<class_4310> hostRegisterBoolean(String name, boolean defaultValue) {
        return new class_4313<>(name, () -> new class_4310(defaultValue));
    }

    /** Adds an int rule that every GameRules has. */
    public static class_4313<class_4312> hostRegisterInt(String name, int defaultValue) {
        return new class_4313<>(name, () -> new class_4312(defaultValue));
    }

    /** get(key): the rule for the key. */
    @SuppressWarnings("unchecked")
    public <T extends class_4315<T>> T method_20746(class_4313<T> key) {
        return (T) rules.computeIfAbsent(key, k -> k.factory.get());
    }

    /** getBoolean(key). */
    public boolean method_8355(class_4313<class_4310> key) {
        return method_20746(key).method_20753();
    }

    /** GameRules.Key: a rule's name and default. Keys with the same name are equal. */
    public static final class class_4313<T extends class_4315<T>> {
        private final String name;
        private final Supplier<T> factory;

        class_4313(String name, Supplier<T> factory) {
            this.name = name;
            this.factory = factory;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof class_4313<?> other && other.name.equals(name);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name);
        }
    }

    /** GameRules.Rule: a rule's value. */
    public abstract static class class_4315<T extends class_4315<T>> {
    }

    /** GameRules.BooleanRule. */
    public static class class_4310 extends class_4315<class_4310> {
        private boolean value;

        public class_4310(boolean value) {
            this.value = value;
        }

        /** get. */
        public boolean method_20753() {
            return value;
        }
    }

    /** GameRules.IntRule. */
    public static class class_4312 extends class_4315<class_4312> {
        private int value;

        public class_4312(int value) {
            this.value = value;
        }

        /** get. */
        public int method_20763() {
            return value;
        }

        /** set(value, server). */
        public void method_35236(int value, MinecraftServer server) {
            this.value = value;
        }
    }
}
