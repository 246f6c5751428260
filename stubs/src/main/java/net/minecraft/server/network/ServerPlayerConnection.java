// Stand-in for Minecraft's net.minecraft.server.network.ServerPlayerConnection: a plain replacement written from this program's callers.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/** The server's end of a player's connection. */
public interface ServerPlayerConnection {
    ServerPlayer getPlayer();
}
