// Stand-in for Brigadier's ParseResults (com.mojang.brigadier.ParseResults).
package com.mojang.brigadier;

import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

/**
 * How far a command line got through the tree: the reader where parsing stopped, the nodes walked, the
 * arguments read, and the errors of the nodes that were tried at the stop position.
 */
public class ParseResults<S> {
    private final S source;
    private final StringReader reader;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final List<CommandNode<S>> nodes;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    public ParseResults(S source, StringReader reader, Map<String, ParsedArgument<S, ?>> arguments,
            List<CommandNode<S>> nodes, Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.source = source;
        this.reader = reader;
        this.arguments = arguments;
        this.nodes = nodes;
        this.exceptions = exceptions;
    }

    public S getSource() {
        return source;
    }

    public StringReader getReader() {
        return reader;
    }

    public Map<String, ParsedArgument<S, ?>> getArguments() {
        return arguments;
    }

    public List<CommandNode<S>> getNodes() {
        return nodes;
    }

    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }
}
