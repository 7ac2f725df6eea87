// Stand-in for Frozen Apocalypse's integer game rules (jaggwagg.frozen_apocalypse.world.ModIntegerGameRules).
package jaggwagg.frozen_apocalypse.world;

import net.minecraft.class_1928;

/**
 * Integer game rules added by Frozen Apocalypse.
 */
public enum ModIntegerGameRules {
    FROZEN_APOCALYPSE_LEVEL("frozenApocalypseLevel", 0);

    private final class_1928.class_4313<class_1928.class_4312> key;

    ModIntegerGameRules(String name, int defaultValue) {
        this.key = class_1928.hostRegisterInt(name, defaultValue);
    }

    public class_1928.class_4313<class_1928.class_4312> getKey() {
        return key;
    }
}
