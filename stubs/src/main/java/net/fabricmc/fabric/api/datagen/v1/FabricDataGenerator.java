// Stand-in for Fabric API's FabricDataGenerator (net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator).
package net.fabricmc.fabric.api.datagen.v1;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The data generator handed to {@link DataGeneratorEntrypoint}; it writes into one output folder. */
public final class FabricDataGenerator {
    private final Path outputDir;
    private final List<Pack> packs = new ArrayList<>();

    public FabricDataGenerator(Path outputDir) {
        this.outputDir = outputDir;
    }

    public Path getOutputDir() {
        return outputDir;
    }

    /** A new pack in the output folder; a pack with no providers generates nothing. */
    public Pack createPack() {
        Pack pack = new Pack();
        packs.add(pack);
        return pack;
    }

    /** The packs created so far. */
    public List<Pack> hostPacks() {
        return Collections.unmodifiableList(packs);
    }

    /** A group of data providers writing into the generator's output folder. */
    public final class Pack {
        private Pack() {
        }

        public Path getOutputDir() {
            return outputDir;
        }
    }
}
