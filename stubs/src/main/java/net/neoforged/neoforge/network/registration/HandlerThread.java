// Stand-in for the loader's net.neoforged.neoforge.network.registration.HandlerThread (only what the mod and the host call).
package net.neoforged.neoforge.network.registration;

/** Where a payload handler runs: queued to the side's main thread, or at once on the network thread. */
public enum HandlerThread {
    MAIN,
    NETWORK
}
