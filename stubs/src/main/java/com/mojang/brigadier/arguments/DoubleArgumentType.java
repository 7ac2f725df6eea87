// Stand-in for Brigadier's DoubleArgumentType (com.mojang.brigadier.arguments.DoubleArgumentType).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** Double arguments within bounds. */
public final class DoubleArgumentType {
    public static ArgumentType<Double> doubleArg() {
        return doubleArg(-Double.MAX_VALUE);
    }

    public static ArgumentType<Double> doubleArg(double min) {
        return doubleArg(min, Double.MAX_VALUE);
    }

    public static ArgumentType<Double> doubleArg(double min, double max) {
        return ArgumentType.number("Double", Double::valueOf, min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        // Unknown name: NullPointerException here; Brigadier throws IllegalArgumentException.
        return (Double) context.hostValue(name);
    }
}
