// Stand-in for Fabric Loader's Knot client launcher and Minecraft's main class: starts the game with the mod.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * The launcher: {@code host.Main [--dir <path>] [--op <level>] [--without id,id]}. Reads the mod's fabric.mod.json
 * and the stand-in mods' stubmods.json, sets up Mixin and the game class loader, configures the Fabric Loader
 * stand-in and hands over to {@code host.game.Game} (loaded through the game loader) for the start and the console.
 */
public final class Main {
    /** Mod ids that are always present (the game, the loader and the libraries). */
    private static final List<String> BUILT_IN_IDS = List.of("minecraft", "java", "fabricloader", "fabric-api", "geckolib");

    private static Logger log;

    private Main() {
    }

    /** The launcher's logger, created after the logging properties are set. */
    static synchronized Logger log() {
        if (log == null) {
            log = LoggerFactory.getLogger("PlaguedSunEclipse/Launcher");
        }
        return log;
    }

    public static void main(String[] args) {
        setUpLogging();
        int status;
        try {
            status = launch(args);
        } catch (UsageError e) {
            System.err.println(e.getMessage());
            System.err.println("Usage: host.Main [--dir <path>] [--op <level>] [--without id,id]");
            status = 2;
        } catch (Throwable t) {
            Throwable cause = t instanceof InvocationTargetException ite && ite.getCause() != null ? ite.getCause() : t;
            log().error("The game crashed", cause);
            status = 1;
        }
        System.out.flush();
        System.exit(status);
    }

    private static void setUpLogging() {
        setDefault("org.slf4j.simpleLogger.logFile", "System.out");
        setDefault("org.slf4j.simpleLogger.showDateTime", "false");
        setDefault("org.slf4j.simpleLogger.showThreadName", "false");
        setDefault("org.slf4j.simpleLogger.showLogName", "true");
        setDefault("org.slf4j.simpleLogger.defaultLogLevel", "info");
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    private static int launch(String[] args) throws Exception {
        // The directory option is --dir and defaults to run, whereas Minecraft's own main class
        // takes --gameDir and defaults it to the current directory.
        Path gameDir = Path.of("run");
        int opLevel = 4;
        Set<String> without = new LinkedHashSet<>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            switch (arg) {
                case "--dir" -> gameDir = Path.of(value(args, ++i, arg));
                case "--op" -> opLevel = parseOp(value(args, ++i, arg));
                case "--without" -> {
                    for (String id : value(args, ++i, arg).split(",")) {
                        if (!id.isBlank()) {
                            without.add(id.trim());
                        }
                    }
                }
                // An unknown option stops the launch with a usage error, whereas Minecraft's main
                // class tells its option parser to skip options it does not recognise.
                default -> throw new UsageError("Unknown option: " + arg);
            }
        }
        gameDir = gameDir.toAbsolutePath().normalize();
        Files.createDirectories(gameDir);

        ClassLoader parent = Main.class.getClassLoader();
        JsonObject modJson = readModJson(parent);
        String modId = modJson.get("id").getAsString();
        List<StubMod> stubMods = readStubMods(parent);

        Set<String> known = new LinkedHashSet<>();
        stubMods.forEach(m -> known.add(m.id()));
        for (String id : without) {
            if (!known.contains(id)) {
                log().warn("--without {}: no such stand-in mod (known: {})", id, String.join(", ", known));
            }
        }
        List<StubMod> loadedStubs = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        for (StubMod mod : stubMods) {
            if (without.contains(mod.id())) {
                refused.addAll(mod.packages());
            } else {
                loadedStubs.add(mod);
            }
        }

        Set<String> modIds = new LinkedHashSet<>(BUILT_IN_IDS);
        loadedStubs.forEach(m -> modIds.add(m.id()));
        modIds.add(modId);
        log().info("Loading {} mods: {}", modIds.size(), String.join(", ", modIds));
        if (!without.isEmpty()) {
            log().info("Left out: {}", String.join(", ", without));
        }

        GameClassLoader gameLoader = new GameClassLoader(parent, refused);
        setUpMixin(gameLoader, modJson, loadedStubs);

        // Fabric Loader first (not transformed): the mixin plugin asks it which mods are loaded.
        Thread.currentThread().setContextClassLoader(gameLoader);
        Class<?> hostLoader = Class.forName("net.fabricmc.loader.impl.HostLoader", true, gameLoader);
        hostLoader.getMethod("hostSetup", Path.class, Set.class, boolean.class)
                .invoke(null, gameDir, Set.copyOf(modIds), true);

        List<String> mainEntrypoints = new ArrayList<>();
        List<String> clientEntrypoints = new ArrayList<>();
        for (StubMod mod : loadedStubs) {
            if (mod.main() != null) {
                mainEntrypoints.add(mod.main());
            }
            if (mod.client() != null) {
                clientEntrypoints.add(mod.client());
            }
        }
        JsonObject entrypoints = modJson.has("entrypoints") ? modJson.getAsJsonObject("entrypoints") : new JsonObject();
        mainEntrypoints.addAll(entrypointClasses(entrypoints, "main"));
        clientEntrypoints.addAll(entrypointClasses(entrypoints, "client"));

        Class<?> game = Class.forName("host.game.Game", true, gameLoader);
        Method run = game.getMethod("run", Path.class, List.class, List.class, int.class);
        run.invoke(null, gameDir, List.copyOf(mainEntrypoints), List.copyOf(clientEntrypoints), opLevel);
        return 0;
    }

    private static String value(String[] args, int i, String option) {
        if (i >= args.length) {
            throw new UsageError("Missing value for " + option);
        }
        return args[i];
    }

    private static int parseOp(String text) {
        try {
            int level = Integer.parseInt(text);
            if (level < 0 || level > 4) {
                throw new UsageError("--op must be 0..4, found " + text);
            }
            return level;
        } catch (NumberFormatException e) {
            throw new UsageError("--op must be a number, found " + text);
        }
    }

    /** Mixin per the launcher recipe: own service, side CLIENT, the configs, then the INIT and DEFAULT phases. */
    private static void setUpMixin(GameClassLoader gameLoader, JsonObject modJson, List<StubMod> loadedStubs)
            throws ReflectiveOperationException {
        MixinService.hostSetGameLoader(gameLoader);
        System.setProperty("mixin.service", MixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);

        List<String> configs = new ArrayList<>();
        if (modJson.has("mixins")) {
            for (JsonElement entry : modJson.getAsJsonArray("mixins")) {
                // Each mixins entry is read only as a string, whereas Fabric Loader also accepts
                // an object that names the config and the environment it applies to.
                configs.add(entry.getAsString());
            }
        }
        for (StubMod mod : loadedStubs) {
            configs.addAll(mod.mixins());
        }
        for (String config : configs) {
            if (gameLoader.getResource(config) == null) {
                log().warn("Mixin config {} is not on the class path", config);
            }
            Mixins.addConfiguration(config);
        }
        log().info("Mixin configs: {}", String.join(", ", configs));

        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        IMixinTransformer transformer = MixinService.hostTransformer();
        if (transformer == null) {
            throw new IllegalStateException("Mixin offered no transformer");
        }
        gameLoader.setTransformer(transformer);
    }

    private static JsonObject readModJson(ClassLoader loader) throws IOException {
        Enumeration<URL> urls = loader.getResources("fabric.mod.json");
        while (urls.hasMoreElements()) {
            JsonObject json = readJson(urls.nextElement()).getAsJsonObject();
            // Only the first fabric.mod.json with an id is used, whereas Fabric Loader reads the
            // fabric.mod.json of every mod it discovers.
            if (json.has("id")) {
                return json;
            }
        }
        throw new IllegalStateException("No fabric.mod.json on the class path");
    }

    private static List<StubMod> readStubMods(ClassLoader loader) throws IOException {
        URL url = loader.getResource("stubmods.json");
        if (url == null) {
            log().warn("No stubmods.json on the class path: no stand-in mods are loaded");
            return List.of();
        }
        List<StubMod> mods = new ArrayList<>();
        JsonArray array = readJson(url).getAsJsonArray();
        for (JsonElement element : array) {
            JsonObject obj = element.getAsJsonObject();
            mods.add(new StubMod(obj.get("id").getAsString(), strings(obj, "packages"), string(obj, "main"),
                    string(obj, "client"), strings(obj, "mixins")));
        }
        return mods;
    }

    private static List<String> entrypointClasses(JsonObject entrypoints, String key) {
        List<String> classes = new ArrayList<>();
        if (entrypoints.has(key)) {
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                // Entrypoint entries are read only as class name strings, whereas Fabric Loader
                // also accepts objects that give a value and a language adapter.
                classes.add(entry.getAsString());
            }
        }
        return classes;
    }

    private static String string(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> strings(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        if (e == null) {
            return List.of();
        }
        List<String> list = new ArrayList<>();
        e.getAsJsonArray().forEach(x -> list.add(x.getAsString()));
        return list;
    }

    private static JsonElement readJson(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /** A malformed command line. */
    private static final class UsageError extends RuntimeException {
        UsageError(String message) {
            super(message);
        }
    }

    /** One stand-in mod of stubmods.json. */
    private record StubMod(String id, List<String> packages, String main, String client, List<String> mixins) {
    }
}
