// Stand-in for Minecraft 1.20.1 CloudRenderMode (intermediary class_4063).
package net.minecraft;

/** How clouds are drawn. */
public enum class_4063 {
    /** OFF. */
    field_18162("off"),
    /** FANCY. */
    field_18164("fancy");

    private final String hostName;

    class_4063(String name) {
        this.hostName = name;
    }

    public String hostName() {
        return hostName;
    }
}
