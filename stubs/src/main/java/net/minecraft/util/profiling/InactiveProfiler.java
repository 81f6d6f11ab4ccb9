// Stand-in for the game's net.minecraft.util.profiling.InactiveProfiler (only what the mod and the host call).
package net.minecraft.util.profiling;

/** The profiler that records nothing (profiling is off). */
public final class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler INSTANCE = new InactiveProfiler();

    private InactiveProfiler() {}

    @Override public void push(String name) {}
    @Override public void pop() {}
}
