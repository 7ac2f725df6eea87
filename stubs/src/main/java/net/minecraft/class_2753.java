// Stand-in for Minecraft 1.20.1 DirectionProperty (intermediary class_2753).
package net.minecraft;

import java.util.List;

/** A property whose values are directions. */
public class class_2753 extends class_2769<class_2350> {
    private final List<class_2350> values;

    public class_2753(String name, List<class_2350> values) {
        super(name, class_2350.class);
        this.values = List.copyOf(values);
    }

    @Override
    public List<class_2350> hostValues() {
        return values;
    }

    @Override
    public String hostValueName(class_2350 value) {
        return value.hostName();
    }
}
