// Stand-in for Brigadier's Message (com.mojang.brigadier.Message).
package com.mojang.brigadier;

/** A piece of text that can be shown to a user; Minecraft's Text implements it. */
public interface Message {
    /** The plain text of the message. */
    String getString();
}
