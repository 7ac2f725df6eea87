// Stand-in for Brigadier's IntegerArgumentType (com.mojang.brigadier.arguments.IntegerArgumentType).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** Int arguments within bounds. */
public final class IntegerArgumentType {
    public static ArgumentType<Integer> integer(int min, int max) {
        return ArgumentType.number("Integer", Integer::valueOf, min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        // Unknown name gives NullPointerException, not Brigadier's IllegalArgumentException.
        return (Integer) context.hostValue(name);
    }
}
