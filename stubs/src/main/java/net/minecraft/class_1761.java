// Stand-in for Minecraft 1.20.1 ItemGroup (intermediary class_1761).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A creative inventory tab: its key and the items put in it. */
public class class_1761 {
    private final class_5321<class_1761> key;
    private final List<class_1799> items = new ArrayList<>();

    public class_1761(class_5321<class_1761> key) {
        this.key = key;
    }

    public class_5321<class_1761> hostKey() {
        return key;
    }

    public List<class_1799> hostItems() {
        return items;
    }

    /** Entries being collected into a tab (ItemGroup.Entries). */
    public interface class_7704 {
        /** add(ItemConvertible). */
        void method_45421(class_1935 item);
    }
}
