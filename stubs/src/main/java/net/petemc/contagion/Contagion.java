// Stand-in for the Contagion mod (mod id contagion): its flesh item, infection and immunity effects.
package net.petemc.contagion;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import net.petemc.contagion.config.ContagionConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers contagious flesh (food), the infection and immunity effects, and logs when a player becomes
 * infected or recovers; a player who recovers is immune for the configured time.
 */
public class Contagion implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Contagion");
    public static class_1291 INFECTION;
    public static class_1291 IMMUNITY;

    private final Map<UUID, Boolean> infected = new HashMap<>();

    @Override
    public void onInitialize() {
        ContagionConfig.load();
        class_2378.method_10230(class_7923.field_41178, new class_2960("contagion", "contagious_flesh"),
                new class_1792(new class_1792.class_1793().hostFood()));
        INFECTION = class_2378.method_10230(class_7923.field_41174, new class_2960("contagion", "infection"), new class_1291(0x5A7A2E));
        IMMUNITY = class_2378.method_10230(class_7923.field_41174, new class_2960("contagion", "immunity"), new class_1291(0xE8E8A0));
        ServerTickEvents.END_SERVER_TICK.register(this::tick);
    }

    private void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            boolean now = player.method_6059(INFECTION);
            Boolean before = infected.put(player.method_5667(), now);
            boolean changed = before == null ? now : before != now;
            if (changed && now) {
                LOGGER.info("{} is infected", player.method_5820());
            } else if (changed) {
                int seconds = ContagionConfig.INSTANCE.immunityDuration;
                player.method_6092(new class_1293(IMMUNITY, seconds * 20, 0));
                LOGGER.info("{} is no longer infected and is immune for {} s", player.method_5820(), seconds);
            }
        }
    }
}
