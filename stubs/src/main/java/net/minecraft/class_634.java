// Stand-in for Minecraft 1.20.1 ClientPlayNetworkHandler (intermediary class_634).
package net.minecraft;

/** The client's end of the play connection (in process: it only knows its client). */
public class class_634 {
    private final class_310 client;

    public class_634(class_310 client) {
        this.client = client;
    }

    public class_310 hostClient() {
        return client;
    }
}
