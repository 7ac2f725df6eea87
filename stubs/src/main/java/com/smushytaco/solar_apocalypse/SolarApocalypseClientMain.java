// Stand-in for the Solar Apocalypse mod's client start: draws its overlay, fog, cloud fade and sun size each frame.
package com.smushytaco.solar_apocalypse;

import com.smushytaco.solar_apocalypse.mixin_logic.BigSunLogic;
import host.Out;
import java.util.Locale;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Each frame reads its screen effects and sun size and prints a {@code [render]} line when what it draws changes.
 */
public class SolarApocalypseClientMain implements ClientModInitializer {
    private String last = "";

    @Override
    public void onInitializeClient() {
        WorldRenderEvents.LAST.register(context -> render());
    }

    private void render() {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) {
            return;
        }
        SolarApocalypseClient sa = SolarApocalypseClient.INSTANCE;
        String line = String.format(Locale.ROOT, "solar apocalypse: heat overlay %.2f, fog %.2f, clouds faded %.2f, sun size x%.2f",
                sa.getOverlayOpacity(), sa.getFogFade(), sa.getCloudFade(), BigSunLogic.INSTANCE.getSunSize(world));
        if (!line.equals(last)) {
            last = line;
            Out.render(line);
        }
    }
}
