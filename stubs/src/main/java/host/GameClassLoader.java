// Stand-in for Fabric Loader's Knot class loader: loads game and mod classes through the Mixin transformer.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Child-first loader for the game: every class outside the parent-only prefixes (the launcher, the JDK and the
 * libraries shared with it) is read from the class path and defined here after Mixin transformed it. Classes of
 * stand-in mods left out with {@code --without} are not found.
 */
final class GameClassLoader extends ClassLoader {
    /** Classes that always come from the parent loader (shared between the launcher and the game). */
    private static final List<String> PARENT_ONLY = List.of(
            "java.", "javax.", "jdk.", "sun.", "com.sun.",
            "host.",
            "org.spongepowered.", "org.objectweb.", "com.google.gson.", "com.google.common.",
            "org.slf4j.", "org.joml.", "org.jetbrains.", "org.intellij.",
            "org.junit.", "org.opentest4j.", "org.apiguardian.");

    /** Game-side packages inside the parent-only ones. */
    private static final List<String> GAME_INSIDE_PARENT_ONLY = List.of("host.game.");

    /**
     * Loaded here but not passed through Mixin: Fabric Loader's own API (as under Fabric, where the loader is not
     * transformed). The mixin plugin asks FabricLoader which mods are loaded while Mixin selects its configs, so
     * the loader must be set up before the first transformed class.
     */
    private static final List<String> UNTRANSFORMED = List.of("net.fabricmc.loader.", "net.fabricmc.api.");

    static {
        registerAsParallelCapable();
    }

    private final List<String> refusedPrefixes;
    private volatile IMixinTransformer transformer;

    GameClassLoader(ClassLoader parent, List<String> refusedPrefixes) {
        super("game", parent);
        this.refusedPrefixes = List.copyOf(refusedPrefixes);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (isRefused(name)) {
                    throw new ClassNotFoundException(name + " (its mod is not loaded)");
                }
                if (isParentOnly(name)) {
                    c = getParent().loadClass(name);
                } else {
                    byte[] bytes = readClass(name);
                    c = bytes != null ? define(name, bytes) : getParent().loadClass(name);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        return isRefusedResource(name) ? null : super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return isRefusedResource(name) ? Collections.emptyEnumeration() : super.getResources(name);
    }

    private Class<?> define(String name, byte[] bytes) {
        if (transformer != null && !startsWithAny(name, UNTRANSFORMED)) {
            try {
                bytes = transformer.transformClassBytes(name, name, bytes);
                MixinLogger.hostFlushApplied();
            } catch (Throwable t) {
                MixinLogger.hostDropPending();
                // As Fabric's Knot does: callers catching Exception see transformer failures.
                throw new RuntimeException("Mixin transformation of " + name + " failed", t);
            }
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String pkg = name.substring(0, dot);
            if (getDefinedPackage(pkg) == null) {
                try {
                    definePackage(pkg, null, null, null, null, null, null, null);
                } catch (IllegalArgumentException alreadyDefined) {
                    // defined by another thread meanwhile
                }
            }
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    private byte[] readClass(String name) throws ClassNotFoundException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    private boolean isParentOnly(String name) {
        return startsWithAny(name, PARENT_ONLY) && !startsWithAny(name, GAME_INSIDE_PARENT_ONLY);
    }

    private boolean isRefused(String className) {
        return startsWithAny(className, refusedPrefixes);
    }

    private boolean isRefusedResource(String path) {
        return path.endsWith(".class") && isRefused(path.substring(0, path.length() - 6).replace('/', '.'));
    }

    private static boolean startsWithAny(String name, List<String> prefixes) {
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
