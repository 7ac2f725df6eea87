// Stand-in for Brigadier's BoolArgumentType (com.mojang.brigadier.arguments.BoolArgumentType).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** {@code true}/{@code false} arguments. */
public final class BoolArgumentType {
    /** Read from the word's leading letters, digits and "_.+-". */
    public static ArgumentType<Boolean> bool() {
        return word -> {
            String token = word.split("[^\\w.+-]", 2)[0];
            if (token.isEmpty()) {
                throw new CommandSyntaxException("Expected bool");
            }
            if (!token.equals("true") && !token.equals("false")) {
                throw new CommandSyntaxException("Invalid bool, expected true or false but found '" + token + "'");
            }
            return ArgumentType.whole(word, token, token.equals("true"));
        };
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        // An unknown name gives a NullPointerException here, unlike Brigadier, which throws
        // IllegalArgumentException.
        return (Boolean) context.hostValue(name);
    }
}
