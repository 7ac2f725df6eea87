// Stand-in for NeepMeat's entity types (com.neep.neepmeat.init.NMEntities).
package com.neep.neepmeat.init;

import com.neep.neepmeat.entity.SkywormEntity;
import net.minecraft.class_1299;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * NeepMeat's entity types.
 */
public final class NMEntities {
    /** neepmeat:skyworm, tracked by clients up to 128 blocks away. */
    public static final class_1299<SkywormEntity> SKYWORM = class_1299.hostCreate(SkywormEntity::new, 128);

    private NMEntities() {
    }

    /** Registers the entity types. */
    public static void init() {
        class_2378.method_10230(class_7923.field_41177, new class_2960("neepmeat", "skyworm"), SKYWORM);
    }
}
