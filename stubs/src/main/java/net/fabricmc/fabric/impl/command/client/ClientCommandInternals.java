// Stand-in for Fabric API's client command implementation (net.fabricmc.fabric.impl.command.client.ClientCommandInternals).
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import host.Out;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;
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

    /** The client command dispatcher, or null before {@link #hostRegister()}. */
    public static CommandDispatcher<FabricClientCommandSource> hostDispatcher() {
        return dispatcher;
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
        if (current.getRoot().getChild(root) == null) {
            return false;
        }
        FabricClientCommandSource source = new Source(class_310.method_1551());
        try {
            current.execute(commandWithoutSlash, source);
        } catch (CommandSyntaxException e) {
            Out.chat(e.getMessage());
        } catch (RuntimeException e) {
            LOGGER.error("Client command '{}' failed", commandWithoutSlash, e);
            Out.chat("An unexpected error occurred trying to execute that command");
        }
        return true;
    }

    /** The client command source: messages print as chat lines. */
    private static final class Source implements FabricClientCommandSource {
        private final class_310 client;

        Source(class_310 client) {
            this.client = client;
        }

        @Override
        public void sendFeedback(class_2561 message) {
            Out.chat(message.getString());
        }

        @Override
        public void sendError(class_2561 message) {
            Out.chat(message.getString());
        }

        @Override
        public class_310 getClient() {
            return client;
        }

        @Override
        public class_746 getPlayer() {
            return client.field_1724;
        }

        @Override
        public class_638 getWorld() {
            return client.field_1687;
        }
    }
}
