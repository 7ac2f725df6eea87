// Stand-in for Fabric API's FabricDataGenerator (net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator).
package net.fabricmc.fabric.api.datagen.v1;

/** The data generator handed to {@link DataGeneratorEntrypoint}; the mod adds nothing to it. */
public final class FabricDataGenerator {
}
