// Stand-in for Frozen Apocalypse's boolean game rules (jaggwagg.frozen_apocalypse.world.ModBooleanGameRules).
package jaggwagg.frozen_apocalypse.world;

import net.minecraft.class_1928;

/**
 * Boolean game rules added by Frozen Apocalypse.
 */
public enum ModBooleanGameRules {
    FROZEN_APOCALYPSE_LEVEL_UPDATES_EACH_DAY("frozenApocalypseLevelUpdatesEachDay", true);

    private final class_1928.class_4313<class_1928.class_4310> key;

    ModBooleanGameRules(String name, boolean defaultValue) {
        this.key = class_1928.hostRegisterBoolean(name, defaultValue);
    }

    public class_1928.class_4313<class_1928.class_4310> getKey() {
        return key;
    }
}
