// Stand-in for Minecraft 1.20.1 PersistentStateManager (intermediary class_26).
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The persistent states of one world, cached by id and stored as gzip NBT files
 * {@code {DataVersion, data:{...}}} in the world's data directory.
 */
public class class_26 {
    private static final Logger LOGGER = LoggerFactory.getLogger("PersistentStateManager");
    private static final int DATA_VERSION = 3465;

    private final Path directory;
    private final Map<String, class_18> loaded = new HashMap<>();

    public class_26(Path directory) {
        this.directory = directory;
    }

    /** getOrCreate: the cached state, else the one read from its file, else a new one from the supplier. */
    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(Function<class_2487, T> readFunction, Supplier<T> supplier, String id) {
        class_18 cached = loaded.get(id);
        if (cached != null) {
            return (T) cached;
        }
        T state = read(readFunction, id);
        if (state == null) {
            state = supplier.get();
        }
        loaded.put(id, state);
        return state;
    }

    private <T extends class_18> T read(Function<class_2487, T> readFunction, String id) {
        Path file = file(id);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file)) {
            class_2487 root = class_2487.hostReadCompressed(in);
            // This stub ignores the file's DataVersion and applies no data fixing, while Minecraft
            // upgrades saved data from that version to the current one before calling the read
            // function.
            return readFunction.apply(root.hostGetCompound("data"));
        } catch (Exception e) {
            LOGGER.error("Error loading saved data: {}", id, e);
            return null;
        }
    }

    /** Writes every dirty state to its file. */
    public void hostSave() {
        for (Map.Entry<String, class_18> entry : loaded.entrySet()) {
            class_18 state = entry.getValue();
            if (!state.hostIsDirty()) {
                continue;
            }
            class_2487 root = new class_2487();
            root.hostPutCompound("data", state.method_75(new class_2487()));
            root.method_10569("DataVersion", DATA_VERSION);
            Path file = file(entry.getKey());
            try {
                Files.createDirectories(directory);
                try (OutputStream out = Files.newOutputStream(file)) {
                    class_2487.hostWriteCompressed(root, out);
                }
                state.hostSetDirty(false);
            } catch (IOException e) {
                LOGGER.error("Could not save data {}", entry.getKey(), e);
            }
        }
    }

    private Path file(String id) {
        return directory.resolve(id + ".dat");
    }
}
