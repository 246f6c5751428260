// Stand-in for Minecraft: net.minecraft.network.codec.ByteBufCodecs, a plain placeholder written from this program's callers.
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
