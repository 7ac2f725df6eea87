// Stand-in for Minecraft 1.20.1 ServerInfo (intermediary class_642).
package net.minecraft;

/** A multiplayer server entry: name and address. */
public class class_642 {
    public String hostName;
    /** address. */
    public String field_3761;

    public class_642(String name, String address) {
        this.hostName = name;
        this.field_3761 = address;
    }
}
