// Stand-in for the game's net.minecraft.server.RunningOnDifferentThreadException (only what the mod and the host call).
package net.minecraft.server;

/** Thrown by a packet handler that has requeued itself on the main thread; the connection ignores it. */
public final class RunningOnDifferentThreadException extends RuntimeException {
    public static final RunningOnDifferentThreadException RUNNING_ON_DIFFERENT_THREAD = new RunningOnDifferentThreadException();

    private RunningOnDifferentThreadException() {
        super(null, null, false, false);
    }
}
