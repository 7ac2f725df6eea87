// Stand-in for Minecraft 1.20.1 CommandManager (intermediary class_2170).
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import host.Out;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The server's command dispatcher and the builders commands are made with. */
public class class_2170 {
    private static final Logger LOGGER = LoggerFactory.getLogger("CommandManager");

    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    /** literal. */
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return new LiteralArgumentBuilder<>(literal);
    }

    /** argument. */
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    public CommandDispatcher<class_2168> hostDispatcher() {
        return dispatcher;
    }

    /** Parses and runs a command (without the slash); syntax errors and failures are shown in chat. */
    public void hostExecute(class_2168 source, String command) {
        try {
            dispatcher.hostExecute(command, source);
        } catch (CommandSyntaxException e) {
            // Errors go to Out.chat whatever the source; Minecraft's CommandManager sends them to
            // the command source itself.
            Out.chat(e.getMessage());
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", command, e);
            Out.chat("An unexpected error occurred trying to execute that command");
        }
    }
}
