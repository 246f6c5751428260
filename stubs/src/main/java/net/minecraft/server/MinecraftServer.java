// Stand-in for Minecraft: net.minecraft.server.MinecraftServer, a plain placeholder written from this program's callers.
package net.minecraft.server;

public class MinecraftServer {
}
