// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a plain replacement written from this program's callers.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/** A player's connection. Nothing goes over a network here: sending is a no-op. */
public class ServerGamePacketListenerImpl implements ServerPlayerConnection {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    @Override
    public ServerPlayer getPlayer() {
        return player;
    }

    public void send(Object packet) {
    }

    public void disconnect(net.minecraft.network.chat.Component reason) {
    }
}
