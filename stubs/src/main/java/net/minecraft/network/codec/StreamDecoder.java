// Stand-in for the game's net.minecraft.network.codec.StreamDecoder (only what the mod and the host call).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buf);
}
