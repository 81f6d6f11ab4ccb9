/*
 * Gives modules a replaceable background executor and access to the running server's main thread.
 * The server is looked up through NeoForge's lifecycle hooks on every call, so it is null before
 * the server starts.
 */
package com.dralevio.tnnet.api;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Threading helpers: a shared worker executor for background work (the common
 * fork-join pool unless another is set) and server main-thread access.
 */
public final class TnThreads {
    private TnThreads() {}

    /** Shared worker executor for modules. */
    private static volatile Executor workers = ForkJoinPool.commonPool();

    public static Executor workers() {
        return workers;
    }

    /** Replaces the worker executor; null restores the common fork-join pool. */
    public static void setWorkers(Executor e) {
        workers = e == null ? ForkJoinPool.commonPool() : e;
    }

    /** Current server (or null before start). */
    public static MinecraftServer server() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    /** True if the caller is already on the server main thread. */
    public static boolean isMain() {
        MinecraftServer s = server();
        return s != null && s.isSameThread();
    }

    /** Hop to the server main thread (runs inline if already there; no-op before server start). */
    public static void runOnMain(Runnable r) {
        MinecraftServer s = server();
        // Before a server exists the runnable is dropped, not kept for later.
        if (s == null) return;
        // On the main thread the work runs inline, in the caller's order; from any other thread it
        // goes into the server's task queue.
        if (s.isSameThread()) r.run();
        else s.execute(r);
    }
}
