// Stand-in for Minecraft: net.minecraft.server.network.ServerPlayerConnection, a plain placeholder written from this program's callers.
package net.minecraft.server.network;

public class ServerPlayerConnection {
}
