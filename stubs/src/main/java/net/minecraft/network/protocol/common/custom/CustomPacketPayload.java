// Stand-in for Minecraft: net.minecraft.network.protocol.common.custom.CustomPacketPayload, a plain placeholder written from this program's callers.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}
