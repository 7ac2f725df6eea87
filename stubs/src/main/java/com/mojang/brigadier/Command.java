// Stand-in for Brigadier's Command (com.mojang.brigadier.Command).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/** What a command node runs when a typed line ends on it. */
@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context);
}
