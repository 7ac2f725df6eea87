// Stand-in for Fabric API's ItemGroupEvents (net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents).
package net.fabricmc.fabric.api.itemgroup.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Lets mods add stacks to a creative tab, one event per tab key. */
public final class ItemGroupEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger("ItemGroupEvents");
    private static final Map<class_5321<?>, Event<ModifyEntries>> EVENTS = new ConcurrentHashMap<>();

    private ItemGroupEvents() {
    }

    /** The event run when the tab with this key is built. */
    public static Event<ModifyEntries> modifyEntriesEvent(class_5321<?> registryKey) {
        return EVENTS.computeIfAbsent(registryKey, key -> EventFactory.createArrayBacked(ModifyEntries.class,
                listeners -> entries -> {
                    for (ModifyEntries listener : listeners) {
                        listener.modifyEntries(entries);
                    }
                }));
    }

    /**
     * Builds the tab with this key: runs its listeners on fresh entries, logs
     * {@code Creative tab <key>: <item ids>}.
     */
    public static void hostBuildEntries(class_5321<?> registryKey) {
        FabricItemGroupEntries entries = new FabricItemGroupEntries();
        modifyEntriesEvent(registryKey).invoker().modifyEntries(entries);
        List<String> ids = new ArrayList<>();
        for (class_1799 stack : entries.getDisplayStacks()) {
            class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
            ids.add(id == null ? "?" : id.method_12836() + ":" + id.method_12832());
        }
        class_2960 tab = registryKey.hostValue();
        LOGGER.info("Creative tab {}: {}", tab.method_12836() + ":" + tab.method_12832(), String.join(", ", ids));
    }

    @FunctionalInterface
    public interface ModifyEntries {
        void modifyEntries(FabricItemGroupEntries entries);
    }
}
