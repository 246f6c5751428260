// Stand-in for Minecraft's net.minecraft.network.codec.StreamDecoder: a plain replacement written from this program's callers.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I input);
}
