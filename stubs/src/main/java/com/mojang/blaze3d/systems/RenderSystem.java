// Stand-in for Blaze3D RenderSystem (com.mojang.blaze3d.systems.RenderSystem, not obfuscated).
package com.mojang.blaze3d.systems;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.class_310;
import net.minecraft.class_4573;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The render thread's state: a queue of render calls other threads record (run when the render thread
 * drains it) and the thread that counts as the render thread.
 */
public final class RenderSystem {
    private static final Logger LOGGER = LoggerFactory.getLogger("RenderSystem");
    private static final ConcurrentLinkedQueue<class_4573> QUEUE = new ConcurrentLinkedQueue<>();
    private static volatile Thread renderThread;

    /** Makes the calling thread the render thread (the client does this when it is created). */
    public static void hostInitRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    /** True on the render thread, and before any render thread exists (initialisation). */
    public static boolean isOnRenderThreadOrInit() {
        return renderThread == null || isOnRenderThread();
    }

    public static void recordRenderCall(class_4573 call) {
        QUEUE.add(call);
    }

    /**
     * Runs the queued render calls (and the client's queued tasks), as the render thread does each frame.
     * Calls recorded while draining run too; a call that throws is logged and skipped.
     */
    public static void hostDrainRenderCalls() {
        int budget = 100_000;
        class_4573 call;
        while (budget-- > 0 && (call = QUEUE.poll()) != null) {
            try {
                call.execute();
            } catch (Throwable t) {
                LOGGER.error("Render call failed", t);
            }
        }
        class_310 client = class_310.hostInstanceOrNull();
        if (client != null) {
            client.hostRunTasks();
        }
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }
}
