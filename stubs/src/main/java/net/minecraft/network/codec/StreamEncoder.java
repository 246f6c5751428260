// Stand-in for Minecraft's net.minecraft.network.codec.StreamEncoder: a plain replacement written from this program's callers.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O output, T value);
}
