// Stand-in for Minecraft 1.20.1 ServerInfo (intermediary class_642).
package net.minecraft;

/** A multiplayer server entry: its address. */
public class class_642 {
    /** address. */
    public String field_3761;
}
