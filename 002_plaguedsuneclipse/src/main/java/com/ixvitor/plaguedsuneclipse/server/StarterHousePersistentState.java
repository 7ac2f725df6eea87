/*
 * Keeps one boolean flag, whether the starter house has been placed, in the overworld's saved data
 * under KEY. get loads the stored instance or creates one, and fromNbt and method_75 read and
 * write the flag as "generated". setGenerated changes the flag and then calls method_80.
 */
package com.ixvitor.plaguedsuneclipse.server;

import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_26;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Persists whether the starter house has been placed in this world.
 */
public final class StarterHousePersistentState extends class_18 {

    private static final String KEY = "plaguedsuneclipse_starter_house";

    private boolean generated;

    public static StarterHousePersistentState get(MinecraftServer server) {
        if (server == null) {
            // Instances returned here are not registered with any world's storage, so a flag set
            // on them is not kept.
            return new StarterHousePersistentState();
        }

        class_3218 overworld = server.method_3847(class_1937.field_25179);
        if (overworld == null) {
            return new StarterHousePersistentState();
        }

        class_26 manager = overworld.method_17983();
        return manager.method_17924(
                StarterHousePersistentState::fromNbt,
                StarterHousePersistentState::new,
                KEY
        );
    }

    public static StarterHousePersistentState fromNbt(class_2487 nbt) {
        StarterHousePersistentState state = new StarterHousePersistentState();
        if (nbt != null) {
            state.generated = nbt.method_10577("generated");
        }
        return state;
    }

    public boolean isGenerated() {
        return this.generated;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
        method_80();
    }

    @Override
    public class_2487 method_75(class_2487 nbt) {
        nbt.method_10556("generated", this.generated);
        return nbt;
    }
}
