package com.ixvitor.plaguedsuneclipse.client;

import com.ixvitor.plaguedsuneclipse.block.PseBlocks;
import com.ixvitor.plaguedsuneclipse.client.command.EclipseTestCommand;
import com.ixvitor.plaguedsuneclipse.client.config.PseClientConfig;
import com.ixvitor.plaguedsuneclipse.client.ritual.EclipseRitualClient;
import com.ixvitor.plaguedsuneclipse.client.sound.EclipseEffigyLoopSoundController;
import com.ixvitor.plaguedsuneclipse.net.PseNetworking;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2561;

@Environment(EnvType.CLIENT)
public class PlaguedSunEclipseClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        PseClientConfig.loadAndApply();

        BlockRenderLayerMap.INSTANCE.putBlock(PseBlocks.ECLIPSE_TROPHY, class_1921.method_23581());

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
            EclipseTestCommand.register(dispatcher)
        );

        ClientTickEvents.END_CLIENT_TICK.register(AstrocraftEclipseLockTask::tick);
        ClientTickEvents.END_CLIENT_TICK.register(AstrocraftDiameterScaleSync::tick);
        ClientTickEvents.END_CLIENT_TICK.register(AstrocraftEclipseStrengthSync::tick);
        ClientTickEvents.END_CLIENT_TICK.register(EclipseRitualClient::tick);
        ClientTickEvents.END_CLIENT_TICK.register(EclipseEffigyLoopSoundController::tick);
        HudRenderCallback.EVENT.register(EclipseRitualClient::renderHud);
        WorldRenderEvents.LAST.register(EclipseRitualClient::renderWorld);

        ClientPlayNetworking.registerGlobalReceiver(
            PseNetworking.ASTROCRAFT_LOCK_S2C,
            (client, handler, buf, responseSender) -> {
                byte kindByte = buf.readByte();
                double minStrength = buf.readDouble();

                client.execute(() -> {
                    if (client.field_1724 == null) return;

                    if (!AstrocraftEclipseFinder.isAvailable()) {
                        client.field_1724.method_7353(
                            class_2561.method_43470("[Plagued Sun Eclipse] Astrocraft not loaded; cannot lock eclipse."),
                            false
                        );
                        return;
                    }

                    AstrocraftEclipseFinder.Kind kind = (kindByte == 1)
                        ? AstrocraftEclipseFinder.Kind.LUNAR
                        : AstrocraftEclipseFinder.Kind.SOLAR;

                    AstrocraftEclipseLockTask.start(client, kind, minStrength);
                });
            }
        );

        ClientPlayNetworking.registerGlobalReceiver(
            PseNetworking.ASTROCRAFT_UNLOCK_S2C,
            (client, handler, buf, responseSender) -> {
                client.execute(() -> {
                    AstrocraftTimeOverrideState.disable();
                    AstrocraftEclipseLockTask.cancel(client, "server unlock");
                    EclipseRitualClient.revertPermanentRitualTweaksIfPossible(client, "unlock");
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(
                            class_2561.method_43470("[Plagued Sun Eclipse] Released Astrocraft time lock."),
                            false
                        );
                    }
                });
            }
        );

        ClientPlayNetworking.registerGlobalReceiver(
            PseNetworking.CLIENT_STATUS_REQUEST_S2C,
            (client, handler, buf, responseSender) -> {
                client.execute(() -> {
                    if (client.field_1724 == null) return;
                    EclipseTestCommand.printStatusToChat(client.field_1724);
                });
            }
        );

        ClientPlayNetworking.registerGlobalReceiver(
            PseNetworking.ECLIPSE_RITUAL_S2C,
            (client, handler, buf, responseSender) -> {
                int durationTicks = buf.method_10816();
                int lockDelayTicks = buf.method_10816();
                byte kindByte = buf.readByte();
                double minStrength = buf.readDouble();
                double x = buf.readDouble();
                double y = buf.readDouble();
                double z = buf.readDouble();

                client.execute(() -> {
                    EclipseRitualClient.start(client, new class_243(x, y, z), durationTicks, lockDelayTicks, kindByte, minStrength);
                });
            }
        );
    }
}
