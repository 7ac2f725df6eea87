// Stand-in for Minecraft 1.20.1 SoundCategory (intermediary class_3419).
package net.minecraft;

/** Sound categories (the volume sliders). */
public enum class_3419 {
    field_15250("master"),
    field_15248("players");

    private final String name;

    class_3419(String name) {
        this.name = name;
    }

    public String hostName() {
        return name;
    }
}
