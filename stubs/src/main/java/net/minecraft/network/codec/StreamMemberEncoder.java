// Stand-in for Minecraft's net.minecraft.network.codec.StreamMemberEncoder: a plain replacement written from this program's callers.
package net.minecraft.network.codec;

/** An encoder written as an instance method of the value: {@code value.write(buffer)}. */
@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O output);
}
