// Stand-in for Minecraft 1.20.1 StructureTemplateManager (intermediary class_3485).
package net.minecraft;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Structure templates read from {@code data/<namespace>/structures/<path>.nbt} on the classpath, cached by id. */
public class class_3485 {
    private static final Logger LOGGER = LoggerFactory.getLogger("StructureTemplateManager");

    private final Map<class_2960, Optional<class_3499>> templates = new HashMap<>();

    /** getTemplate: the template, or empty when there is no such resource. */
    public Optional<class_3499> method_15094(class_2960 id) {
        return templates.computeIfAbsent(id, this::load);
    }

    private Optional<class_3499> load(class_2960 id) {
        // Only the classpath is searched, unlike Minecraft, which looks in the world's generated
        // structures folder and then in the loaded data packs.
        String resource = "data/" + id.method_12836() + "/structures/" + id.method_12832() + ".nbt";
        try (InputStream in = open(resource)) {
            if (in == null) {
                return Optional.empty();
            }
            return Optional.of(class_3499.hostRead(class_2487.hostReadCompressed(in)));
        } catch (Exception e) {
            LOGGER.error("Couldn't load structure {}", id, e);
            return Optional.empty();
        }
    }

    private static InputStream open(String resource) {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        InputStream in = context == null ? null : context.getResourceAsStream(resource);
        if (in == null) {
            in = class_3485.class.getClassLoader().getResourceAsStream(resource);
        }
        return in;
    }
}
