// Stand-in for Brigadier's ArgumentType (com.mojang.brigadier.arguments.ArgumentType).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.function.Function;

/** Reads an argument's value from its word of the typed line. */
@FunctionalInterface
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;

    /**
     * A number in [min, max] read from the word's leading digits, '.' and '-'; kind ("Integer", "Double")
     * names it in the game's error texts.
     */
    static <N extends Number> ArgumentType<N> number(String kind, Function<String, N> parser, N min, N max) {
        return word -> {
            String token = word.split("[^0-9.-]", 2)[0];
            String lower = kind.toLowerCase(Locale.ROOT);
            if (token.isEmpty()) {
                throw new CommandSyntaxException("Expected " + lower);
            }
            N value;
            try {
                value = parser.apply(token);
            } catch (NumberFormatException e) {
                throw new CommandSyntaxException("Invalid " + lower + " '" + token + "'");
            }
            if (value.doubleValue() < min.doubleValue()) {
                throw new CommandSyntaxException(kind + " must not be less than " + min + ", found " + value);
            }
            if (value.doubleValue() > max.doubleValue()) {
                throw new CommandSyntaxException(kind + " must not be more than " + max + ", found " + value);
            }
            return whole(word, token, value);
        };
    }

    /** The value read from token, the start of word; the game's error if the word goes on after it. */
    static <V> V whole(String word, String token, V value) throws CommandSyntaxException {
        if (token.length() < word.length()) {
            throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
        }
        return value;
    }
}
