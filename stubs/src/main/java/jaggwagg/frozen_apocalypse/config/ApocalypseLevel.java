// Stand-in for Frozen Apocalypse's ApocalypseLevel (jaggwagg.frozen_apocalypse.config.ApocalypseLevel).
package jaggwagg.frozen_apocalypse.config;

/**
 * One level of the frozen apocalypse: from which day it applies and how hard the cold bites.
 */
public class ApocalypseLevel {
    private int apocalypseLevel;
    private int startingDay;
    private float freezeDamage;

    public ApocalypseLevel(int apocalypseLevel, int startingDay, float freezeDamage) {
        this.apocalypseLevel = apocalypseLevel;
        this.startingDay = startingDay;
        this.freezeDamage = freezeDamage;
    }

    public int getApocalypseLevel() {
        return apocalypseLevel;
    }

    public int getStartingDay() {
        return startingDay;
    }

    /** Damage dealt every two seconds to players under the open sky while this level is in effect. */
    public float getFreezeDamage() {
        return freezeDamage;
    }
}
