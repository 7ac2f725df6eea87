// Stand-in for Minecraft 1.20.1 MinecraftClient (intermediary class_310).
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.impl.client.rendering.HostWorldRenderContext;
import net.minecraft.server.MinecraftServer;

import host.Out;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The game client, one per process: its world and player (mirrors of the integrated server's), options,
 * sound manager, game renderer, text renderer and window. The thread that creates it is the render thread:
 * {@code execute} runs tasks there at once, and queues tasks from other threads for the next tick or frame.
 * Each frame prints what changed: {@code [render]} lines for the world's draws and the post effect,
 * {@code [hud]} lines for new HUD text.
 */
public class class_310 {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftClient");
    private static volatile class_310 instance;

    /** Entities for which this returns true are not drawn (set by Entity Culling's stand-in, may be null). */
    public static Predicate<class_1297> hostEntityRenderSkip;

    /** world. */
    public class_638 field_1687;
    /** player. */
    public class_746 field_1724;
    /** options. */
    public final class_315 field_1690;
    /** textRenderer. */
    public final class_327 field_1772;
    /** gameRenderer. */
    public final class_757 field_1773;

    private final class_1144 soundManager;
    private final class_1041 window = new class_1041(854, 480, 2);
    private final class_4599 bufferBuilders = new class_4599();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread;
    private MinecraftServer server;
    private class_3222 serverPlayer;
    private class_634 networkHandler;
    private boolean runningTask;
    private List<String> lastRender = List.of();
    private String lastEntities = "";
    private Set<String> lastHud = Set.of();

    public class_310() {
        this.thread = Thread.currentThread();
        RenderSystem.hostInitRenderThread();
        this.field_1690 = new class_315();
        this.field_1772 = new class_327();
        this.field_1773 = new class_757(this);
        this.soundManager = new class_1144(field_1690);
        instance = this;
    }

    /** getInstance. */
    public static class_310 method_1551() {
        return instance;
    }

    /** The client, or null before it is made. */
    public static class_310 hostInstanceOrNull() {
        return instance;
    }

    /** Opens {@code assets/<namespace>/<path>} from the classpath, or null. */
    public static java.io.InputStream hostOpenAsset(String namespace, String path) {
        String name = "assets/" + namespace + "/" + path;
        ClassLoader loader = class_310.class.getClassLoader();
        java.io.InputStream in = loader == null ? null : loader.getResourceAsStream(name);
        if (in == null && Thread.currentThread().getContextClassLoader() != null) {
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        }
        return in;
    }

    /** getSoundManager. */
    public class_1144 method_1483() {
        return soundManager;
    }

    /** isPaused: single player is never paused here. */
    public boolean method_1493() {
        return false;
    }

    /** getCurrentServerEntry: null in single player. */
    public class_642 method_1558() {
        return null;
    }

    /** getNetworkHandler: null until joined. */
    public class_634 method_1562() {
        return networkHandler;
    }

    /** isWindowFocused. */
    public boolean method_1569() {
        return true;
    }

    /** getServer: the integrated server. */
    public class_1132 method_1576() {
        return server instanceof class_1132 integrated ? integrated : null;
    }

    /** getWindow. */
    public class_1041 method_22683() {
        return window;
    }

    /** getBufferBuilders. */
    public class_4599 method_22940() {
        return bufferBuilders;
    }

    /** getCurrentFps. */
    public int method_47599() {
        return 60;
    }

    /** Runs the task now on the render thread (outside another task), else queues it. */
    public void execute(Runnable task) {
        Objects.requireNonNull(task);
        if (Thread.currentThread() == thread && !runningTask) {
            runTask(task);
        } else {
            tasks.add(task);
        }
    }

    /** Runs the queued tasks. */
    public void hostRunTasks() {
        if (Thread.currentThread() != thread || runningTask) {
            return;
        }
        Runnable task;
        while ((task = tasks.poll()) != null) {
            runTask(task);
        }
    }

    private void runTask(Runnable task) {
        runningTask = true;
        try {
            task.run();
        } catch (Throwable t) {
            LOGGER.error("Error executing task on Client", t);
        } finally {
            runningTask = false;
        }
    }

    // ---------------------------------------------------------------- host: join, tick, frame

    /** Joins the integrated server as the player's client: world and player mirrors, network handler. */
    public void hostJoin(MinecraftServer server, class_3222 serverPlayer) {
        this.server = server;
        this.serverPlayer = serverPlayer;
        this.networkHandler = new class_634();
        class_3218.hostSoundSink = this::hearServerSound;
        hostMirror();
    }

    /** Refreshes the mirrors; a player now in another server world gets a new client world and player. */
    public void hostMirror() {
        if (serverPlayer == null) {
            return;
        }
        class_1937 current = serverPlayer.method_37908();
        if (!(current instanceof class_3218 serverWorld)) {
            return;
        }
        if (field_1687 == null || field_1687.hostServerWorld() != serverWorld) {
            class_638 world = new class_638(this, server, serverWorld, serverPlayer);
            class_746 player = new class_746(world, serverPlayer);
            world.hostSetPlayer(player);
            field_1687 = world;
            field_1724 = player;
        }
        field_1687.hostMirror();
        field_1724.hostMirror();
    }

    /** One client tick: mirrors, START_WORLD_TICK, sounds, queued tasks, END_CLIENT_TICK. */
    public void hostTick() {
        hostMirror();
        if (field_1687 != null) {
            ClientTickEvents.START_WORLD_TICK.invoker().onStartTick(field_1687);
        }
        soundManager.hostTick();
        hostRunTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Runs the queued render calls and tasks. */
    public void hostDrainRenderCalls() {
        RenderSystem.hostDrainRenderCalls();
    }

    /** One frame: render calls, the world (world render events), the post effect, then the HUD. */
    public void hostRenderFrame() {
        float tickDelta = 0.0F;
        hostDrainRenderCalls();
        if (field_1687 == null || field_1724 == null) {
            return;
        }
        class_4184 camera = field_1773.hostCamera();
        camera.hostUpdate(field_1724);

        // World: listeners draw into the buffers, then what is left is drawn.
        class_4587 matrices = new class_4587();
        HostWorldRenderContext worldContext = new HostWorldRenderContext(matrices, camera, tickDelta, field_1687);
        WorldRenderEvents.START.invoker().onStart(worldContext);
        WorldRenderEvents.LAST.invoker().onLast(worldContext);
        printRender(bufferBuilders.hostFinishFrame());
        printEntities(camera);

        field_1773.hostRenderPostEffect();

        // HUD.
        class_332 context = new class_332(window.method_4486(), window.hostScaledHeight());
        HudRenderCallback.EVENT.invoker().onHudRender(context, tickDelta);
        Set<String> hud = new LinkedHashSet<>(context.hostTexts());
        for (String line : hud) {
            if (!lastHud.contains(line)) {
                Out.hud(line);
            }
        }
        lastHud = hud;
    }

    private void printRender(List<class_4597.HostDraw> draws) {
        Map<String, Integer> vertices = new LinkedHashMap<>();
        for (class_4597.HostDraw draw : draws) {
            class_2960 texture = draw.layer().hostTexture();
            String key = "layer " + draw.layer().hostName() + (texture != null ? " texture " + texture : "");
            vertices.merge(key, draw.vertices(), Integer::sum);
        }
        List<String> lines = new ArrayList<>();
        vertices.forEach((key, count) -> lines.add(key + ": " + count + " vertices"));
        if (!lines.equals(lastRender)) {
            if (lines.isEmpty()) {
                Out.render("world: nothing drawn");
            }
            for (String line : lines) {
                Out.render(line);
            }
        }
        lastRender = lines;
    }

    private void printEntities(class_4184 camera) {
        double range = field_1773.hostViewDistanceBlocks();
        Map<String, Integer> counts = new TreeMap<>();
        Predicate<class_1297> skip = hostEntityRenderSkip;
        for (class_1297 entity : field_1687.hostEntities()) {
            if (entity == field_1724 || entity.method_31481()) {
                continue;
            }
            if (entity.method_19538().method_1022(camera.method_19326()) > range) {
                continue;
            }
            if (skip != null && skip.test(entity)) {
                continue;
            }
            counts.merge(String.valueOf(entity.hostType()), 1, Integer::sum);
        }
        StringBuilder sb = new StringBuilder();
        counts.forEach((type, n) -> sb.append(sb.length() > 0 ? ", " : "").append(type).append(n > 1 ? " x" + n : ""));
        String summary = sb.toString();
        if (!summary.equals(lastEntities)) {
            Out.render("entities: " + (summary.isEmpty() ? "none" : summary));
        }
        lastEntities = summary;
    }

    /** A sound made on a server world: heard when it is the player's world and within the sound's range. */
    private void hearServerSound(class_3218 world, double x, double y, double z, class_3414 sound, class_3419 category,
            float volume, float pitch) {
        Runnable play = () -> {
            if (field_1687 == null || field_1687.hostServerWorld() != world || field_1724 == null) {
                return;
            }
            double distance = Math.sqrt(field_1724.method_19538().method_1025(new class_243(x, y, z)));
            if (distance <= sound.hostRange(volume)) {
                field_1687.method_8486(x, y, z, sound, category, volume, pitch, false);
            }
        };
        execute(play);
    }
}
