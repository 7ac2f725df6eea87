// Stand-in for Brigadier's CommandDispatcher (com.mojang.brigadier.CommandDispatcher).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The registered commands; a typed line runs the command its words lead to. */
public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = new LiteralArgumentBuilder<>("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Whether a command of that name is registered (whoever may use it). */
    public boolean hostHas(String name) {
        return root.hostHas(name);
    }

    /** Runs a line (without the slash) split into words at each space; a line that leads nowhere throws. */
    public int hostExecute(String line, S source) throws CommandSyntaxException {
        return root.hostRun(line.split(" ", -1), source);
    }
}
