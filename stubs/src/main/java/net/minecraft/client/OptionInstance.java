// Stand-in for the game's net.minecraft.client.OptionInstance (only what the mod and the host call).
package net.minecraft.client;

/** One client option's current value. */
public final class OptionInstance<T> {
    private volatile T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    public T get() { return value; }

    public void set(T value) { this.value = value; }
}
