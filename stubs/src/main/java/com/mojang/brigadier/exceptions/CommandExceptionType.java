// Stand-in for Brigadier's CommandExceptionType (com.mojang.brigadier.exceptions.CommandExceptionType).
package com.mojang.brigadier.exceptions;

/** Marker for the kinds of command syntax errors. */
public interface CommandExceptionType {
}
