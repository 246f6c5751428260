// Stand-in for Minecraft: net.minecraft.network.RegistryFriendlyByteBuf, a plain placeholder written from this program's callers.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
