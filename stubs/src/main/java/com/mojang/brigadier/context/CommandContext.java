// Stand-in for Brigadier's CommandContext (com.mojang.brigadier.context.CommandContext).
package com.mojang.brigadier.context;

import java.util.Map;

/** What a command runs with: who typed it and the values of its arguments by name. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> values;

    public CommandContext(S source, Map<String, Object> values) {
        this.source = source;
        this.values = values;
    }

    public S getSource() {
        return source;
    }

    /** The value the named argument was read as. */
    public Object hostValue(String name) {
        // An unknown name gives null, while Brigadier's getArgument throws.
        return values.get(name);
    }
}
