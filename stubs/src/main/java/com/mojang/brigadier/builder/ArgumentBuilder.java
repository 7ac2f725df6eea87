// Stand-in for Brigadier's ArgumentBuilder (com.mojang.brigadier.builder.ArgumentBuilder).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A node of a command tree: its literal children by word, its argument child (one at most), the requirement
 * a source must meet to see it, and the command run when a line ends on it. T is the node's own class.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";

    private final Map<String, ArgumentBuilder<S, ?>> literals = new HashMap<>();
    private RequiredArgumentBuilder<S, ?> argument;
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    public T then(LiteralArgumentBuilder<S> child) {
        literals.put(child.literal, child);
        return self();
    }

    public T then(RequiredArgumentBuilder<S, ?> child) {
        argument = child;
        return self();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return self();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return self();
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /** Whether a literal child is named word. */
    public boolean hostHas(String word) {
        return literals.containsKey(word);
    }

    /**
     * Runs what the words lead to from this node (a dispatcher's root): each word goes to the literal child
     * it names, else to the argument child, read as its value. A child the source fails the requirement of
     * is not there.
     */
    public int hostRun(String[] words, S source) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = this;
        Map<String, Object> values = new HashMap<>();
        for (String word : words) {
            ArgumentBuilder<S, ?> next = node.literals.getOrDefault(word, node.argument);
            if (next == null || !next.requirement.test(source)) {
                throw new CommandSyntaxException(node == this ? UNKNOWN : "Incorrect argument for command");
            }
            if (next == node.argument) {
                values.put(node.argument.name, node.argument.type.parse(word));
            }
            node = next;
        }
        if (node.command == null) {
            throw new CommandSyntaxException(UNKNOWN);
        }
        return node.command.run(new CommandContext<>(source, values));
    }
}
