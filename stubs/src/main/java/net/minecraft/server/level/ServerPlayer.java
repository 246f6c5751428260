// Stand-in for Minecraft: net.minecraft.server.level.ServerPlayer, a plain placeholder written from this program's callers.
package net.minecraft.server.level;

public class ServerPlayer {
}
