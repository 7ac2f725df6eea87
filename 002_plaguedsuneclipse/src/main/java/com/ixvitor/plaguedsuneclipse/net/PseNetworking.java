/*
 * Holds the mod id and the channel identifiers that packet code on both sides uses. EclipseSync
 * sends on the four server-to-client channels; the two client-to-server channels are declared
 * alongside them.
 */
package com.ixvitor.plaguedsuneclipse.net;

import net.minecraft.class_2960;

public final class PseNetworking {
    private PseNetworking() {}

    /**
     * This is the namespace of every channel id below, so changing it changes all of them, and
     * both sides must agree on it.
     */
    public static final String MOD_ID = "plaguedsuneclipse";

    // Server -> Client packets
    public static final class_2960 ASTROCRAFT_LOCK_S2C = new class_2960(MOD_ID, "astrocraft_lock");
    public static final class_2960 ASTROCRAFT_UNLOCK_S2C = new class_2960(MOD_ID, "astrocraft_unlock");
    public static final class_2960 CLIENT_STATUS_REQUEST_S2C = new class_2960(MOD_ID, "client_status_request");
    public static final class_2960 ECLIPSE_RITUAL_S2C = new class_2960(MOD_ID, "eclipse_ritual");

    // Client -> Server packets
    public static final class_2960 ASTROCRAFT_ECLIPSE_STRENGTH_C2S = new class_2960(MOD_ID, "astrocraft_eclipse_strength");
    public static final class_2960 ASTROCRAFT_ECLIPSE_SEARCH_STATE_C2S = new class_2960(MOD_ID, "astrocraft_eclipse_search_state");
}
