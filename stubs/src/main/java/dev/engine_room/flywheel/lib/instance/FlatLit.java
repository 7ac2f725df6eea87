// Stand-in for Flywheel's FlatLit (dev.engine_room.flywheel.lib.instance.FlatLit).
package dev.engine_room.flywheel.lib.instance;

/**
 * An instance lit by one packed light value.
 */
public interface FlatLit {
    /** Sets the packed light (block light in the low bits, sky light in bits 16..). */
    FlatLit light(int packedLight);
}
