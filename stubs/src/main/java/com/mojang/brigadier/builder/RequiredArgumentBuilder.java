// Stand-in for Brigadier's RequiredArgumentBuilder (com.mojang.brigadier.builder.RequiredArgumentBuilder).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;

/** A command tree node whose word is read as a value of its type, kept under its name. */
public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    final String name;
    final ArgumentType<T> type;

    public RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }
}
