// Stand-in for the game's net.minecraft.util.thread.BlockableEventLoop: the task queue of a main thread (server or client).
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

public abstract class BlockableEventLoop implements Executor {
    protected final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** The main thread: the one that last ran a tick. */
    protected volatile Thread thread = Thread.currentThread();

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /** Queues the task for the main thread; it runs before the next tick. */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    public CompletableFuture<Void> submit(Runnable task) {
        return submit(() -> {
            task.run();
            return null;
        });
    }

    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        CompletableFuture<T> f = new CompletableFuture<>();
        execute(() -> {
            try {
                f.complete(task.get());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f;
    }
}
