// Stand-in for the game's net.minecraft.network.codec.StreamEncoder (only what the mod and the host call).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buf, T value);
}
