// Stand-in for the game's net.minecraft.util.profiling.ProfilerFiller (only what the mod and the host call).
package net.minecraft.util.profiling;

/** Receives named sections of work. */
public interface ProfilerFiller {
    void push(String name);
    void pop();
    default void popPush(String name) { pop(); push(name); }
    default void incrementCounter(String name) {}
}
