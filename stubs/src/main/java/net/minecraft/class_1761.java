// Stand-in for Minecraft 1.20.1 ItemGroup (intermediary class_1761).
package net.minecraft;

/** A creative inventory tab. */
public class class_1761 {
    /** Entries being collected into a tab (ItemGroup.Entries). */
    public interface class_7704 {
        /** add(ItemConvertible). */
        void method_45421(class_1935 item);
    }
}
