// Stand-in for the player's keyboard and screen: the typed console of the launcher (see DESIGN.md §4).
package host.game;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.Out;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.fabric.impl.networking.InProcessNetwork;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads typed lines from standard input and plays them on the game, one at a time on this thread; between lines it
 * keeps draining queued render calls, as a render thread would. Every finished line is followed by the prompt line
 * {@code "> "}.
 */
final class Console {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlaguedSunEclipse/Launcher");
    private static final String PROMPT = "> ";

    private final MinecraftServer server;
    private final class_310 client;
    private final class_3222 player;

    Console(MinecraftServer server, class_310 client, class_3222 player) {
        this.server = server;
        this.client = client;
        this.player = player;
    }

    void run() throws InterruptedException {
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> readLines(lines), "Console input");
        reader.setDaemon(true);
        reader.start();

        Out.line(PROMPT);
        while (true) {
            // While the console waits for a line, no game time passes, because the server ticks
            // only when a tick command runs. Minecraft's integrated server keeps ticking by
            // itself.
            Optional<String> next = lines.poll(10, TimeUnit.MILLISECONDS);
            if (next == null) {
                client.hostDrainRenderCalls();
                continue;
            }
            String line = next.map(String::strip).orElse("quit");
            if (line.equals("quit")) {
                quit();
                return;
            }
            try {
                execute(line);
            } catch (UsageException e) {
                Out.line(e.getMessage());
            } catch (RuntimeException e) {
                LOGGER.error("Console line failed: {}", line, e);
            }
            InProcessNetwork.hostDrain();
            client.hostDrainRenderCalls();
            Out.line(PROMPT);
        }
    }

    private static void readLines(BlockingQueue<Optional<String>> lines) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(Optional.of(line));
            }
        } catch (IOException e) {
            LOGGER.warn("Console input closed: {}", e.toString());
        }
        lines.add(Optional.empty());
    }

    private void execute(String line) {
        if (line.isEmpty()) {
            return;
        }
        if (line.startsWith("/")) {
            String command = line.substring(1);
            if (!ClientCommandInternals.hostExecute(command)) {
                server.hostRunCommand(player, command);
            }
            return;
        }
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "tick" -> tick(words.length > 1 ? parseInt(words[1], "tick [n]") : 1);
            case "use" -> player.hostUse(hand(words, 1));
            case "useon" -> useOn(words);
            case "hold" -> hold(words);
            case "tp" -> teleport(words);
            case "dim" -> dimension(words);
            case "time" -> setTime(words);
            case "status" -> status();
            case "geckolib" -> software.bernie.geckolib.GeckoLib.hostDescribeItem(
                    client.field_1724.method_5998(hand(words, 1)).method_7909()).forEach(Out::line);
            default -> Out.line("Unknown console command: " + line);
        }
    }

    private void tick(int count) {
        if (count < 1) {
            Out.line("Usage: tick [n] (n >= 1)");
            return;
        }
        // Each tick runs the server, the network, the client and then exactly one frame, in that
        // order on this one thread. In Minecraft, the integrated server ticks on its own thread,
        // and the client draws frames at its frame rate, apart from the tick rate.
        for (int i = 0; i < count; i++) {
            server.hostTick();
            InProcessNetwork.hostDrain();
            client.hostTick();
            InProcessNetwork.hostDrain();
            client.hostRenderFrame();
        }
    }

    private void useOn(String[] words) {
        if (words.length != 5) {
            Out.line("Usage: useon <x> <y> <z> <side>");
            return;
        }
        class_2350 side = side(words[4]);
        if (side == null) {
            Out.line("Unknown side: " + words[4] + " (down, up, north, south, west, east)");
            return;
        }
        String usage = "useon <x> <y> <z> <side>";
        player.hostUseOn(new class_2338(parseInt(words[1], usage), parseInt(words[2], usage), parseInt(words[3], usage)), side);
    }

    private void hold(String[] words) {
        if (words.length < 2 || words.length > 3) {
            Out.line("Usage: hold <item id> [offhand]");
            return;
        }
        class_2960 id = class_2960.hostTryParse(words[1]);
        if (id == null || !class_7923.field_41178.method_10250(id)) {
            Out.line("Unknown item: " + words[1]);
            return;
        }
        class_1792 item = class_7923.field_41178.method_10223(id);
        class_1268 hand = hand(words, 2);
        player.hostSetStackInHand(hand, new class_1799(item, item.hostMaxCount()));
        client.hostMirror(); // as the server's inventory update would, before the next tick
        Out.line("Holding " + id + (hand == offHand() ? " in the off hand" : " in the main hand"));
    }

    private void teleport(String[] words) {
        String usage = "tp <x> <y> <z> [<yaw> <pitch>]";
        if (words.length != 4 && words.length != 6) {
            Out.line("Usage: " + usage);
            return;
        }
        double x = parseDouble(words[1], usage);
        double y = parseDouble(words[2], usage);
        double z = parseDouble(words[3], usage);
        player.hostTeleport(world(), x, y, z);
        String look = "";
        if (words.length == 6) {
            player.method_36456((float) parseDouble(words[4], usage));
            player.method_36457((float) parseDouble(words[5], usage));
            look = ", yaw " + player.method_36454() + " pitch " + player.method_36455();
        }
        Out.line("Teleported to " + x + " " + y + " " + z + look);
    }

    private void dimension(String[] words) {
        String name = words.length == 2 ? words[1].toLowerCase(Locale.ROOT).replace("minecraft:", "") : "";
        class_3218 target = switch (name) {
            case "overworld" -> server.hostOverworld();
            case "the_nether", "nether" -> server.hostNether();
            default -> null;
        };
        if (target == null) {
            Out.line("Usage: dim overworld|the_nether");
            return;
        }
        double x = player.method_23317();
        double z = player.method_23321();
        int y = target.method_8624(class_2902.class_2903.field_13202, (int) Math.floor(x), (int) Math.floor(z));
        player.hostTeleport(target, x, y, z);
        Out.line("Moved to " + (target == server.hostNether() ? "the_nether" : "overworld") + " at " + x + " " + y + " " + z);
    }

    private void setTime(String[] words) {
        if (words.length != 2) {
            Out.line("Usage: time <ticks>");
            return;
        }
        long time = parseLong(words[1], "time <ticks>");
        server.hostOverworld().hostSetTimeOfDay(time);
        server.hostNether().hostSetTimeOfDay(time);
        Out.line("Time of day set to " + time);
    }

    private void status() {
        for (String line : player.hostStatus().split("\\R")) {
            Out.line(line);
        }
        Out.line("Time of day: " + world().method_8532());
    }

    private void quit() {
        InProcessNetwork.hostDrain();
        server.hostSave();
        Out.line("Saved and stopped.");
    }

    private class_3218 world() {
        return (class_3218) player.method_37908();
    }

    private static class_1268 hand(String[] words, int index) {
        if (words.length > index && words[index].equals("offhand")) {
            return offHand();
        }
        return class_1268.values()[0];
    }

    private static class_1268 offHand() {
        return class_1268.values()[1];
    }

    private static class_2350 side(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "down" -> class_2350.field_11033;
            case "up" -> class_2350.field_11036;
            case "north" -> class_2350.field_11043;
            case "south" -> class_2350.field_11035;
            case "west" -> class_2350.field_11039;
            case "east" -> class_2350.field_11034;
            default -> null;
        };
    }


    private static int parseInt(String text, String usage) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new UsageException(usage);
        }
    }

    private static long parseLong(String text, String usage) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new UsageException(usage);
        }
    }

    private static double parseDouble(String text, String usage) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new UsageException(usage);
        }
    }

    /** A malformed console line: prints its usage. */
    private static final class UsageException extends RuntimeException {
        UsageException(String usage) {
            super("Usage: " + usage);
        }
    }
}
