// Stand-in for Fabric API's client command implementation (net.fabricmc.fabric.impl.command.client.ClientCommandInternals).
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import host.Out;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client command dispatcher: built by {@link #hostRegister()}, and used by {@link #hostExecute} for
 * typed commands whose first word is a client command.
 */
public final class ClientCommandInternals {
    private static final Logger LOGGER = LoggerFactory.getLogger("ClientCommands");

    private static volatile CommandDispatcher<FabricClientCommandSource> dispatcher;

    private ClientCommandInternals() {
    }

    /** Makes a fresh dispatcher and lets every listener of {@link ClientCommandRegistrationCallback} fill it. */
    public static void hostRegister() {
        CommandDispatcher<FabricClientCommandSource> fresh = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(fresh, null);
        dispatcher = fresh;
    }

    /**
     * Runs a client command. Returns false (nothing done) when the first word is not a client command;
     * else runs it, syntax errors and failures going to the chat, and returns true.
     */
    public static boolean hostExecute(String commandWithoutSlash) {
        CommandDispatcher<FabricClientCommandSource> current = dispatcher;
        if (current == null) {
            return false;
        }
        int space = commandWithoutSlash.indexOf(' ');
        String root = space < 0 ? commandWithoutSlash : commandWithoutSlash.substring(0, space);
        // Only commands whose first word is a registered root are handled here. Fabric instead
        // tries every typed command and passes unknown-command and unknown-argument errors on to
        // the server.
        if (!current.hostHas(root)) {
            return false;
        }
        FabricClientCommandSource source = message -> Out.chat(message.getString());
        try {
            current.hostExecute(commandWithoutSlash, source);
        } catch (CommandSyntaxException e) {
            Out.chat(e.getMessage());
        } catch (RuntimeException e) {
            LOGGER.error("Client command '{}' failed", commandWithoutSlash, e);
            Out.chat("An unexpected error occurred trying to execute that command");
        }
        return true;
    }
}
