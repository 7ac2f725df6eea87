// Stand-in for Minecraft 1.20.1 ItemStack (intermediary class_1799).
package net.minecraft;

/** A stack of items: an item and a count. */
public final class class_1799 {
    /** EMPTY. */
    public static final class_1799 field_8037 = new class_1799((class_1935) null, 0);

    private final class_1792 item;
    private int count;

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    public boolean method_7960() {
        return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
    }

    public boolean method_31574(class_1792 other) {
        return method_7909() == other;
    }

    public void method_7934(int amount) {
        hostSetCount(count - amount);
    }

    public class_1799 method_7972() {
        return method_7960() ? field_8037 : new class_1799(item, count);
    }

    public int hostCount() {
        return method_7960() ? 0 : count;
    }

    public void hostSetCount(int newCount) {
        if (this != field_8037) {
            this.count = newCount;
        }
    }

    public int hostMaxCount() {
        return method_7909().hostMaxCount();
    }
}
