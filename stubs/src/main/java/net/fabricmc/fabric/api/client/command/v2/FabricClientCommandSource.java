// Stand-in for Fabric API's FabricClientCommandSource (net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource).
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;

/** The source of a client command; feedback goes to the chat. */
public interface FabricClientCommandSource {
    /**
     * This stub has feedback only; Fabric's source also has sendError, getClient and getPlayer.
     */
    void sendFeedback(class_2561 message);
}
