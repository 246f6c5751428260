// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: a plain replacement written from this program's callers.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The players on a server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        // Gives a read-only view here, unlike Minecraft, which hands back its own player list;
        // adding or removing through this view throws.
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfileName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public boolean isOp(ServerPlayer player) {
        // Decides by permission level here, unlike Minecraft, whose isOp looks the player's
        // profile up in the server's operator list.
        return player.getPermissionLevel() >= 2;
    }

    public void broadcastSystemMessage(Component message, boolean actionBar) {
        for (ServerPlayer player : players) {
            player.sendSystemMessage(message, actionBar);
        }
    }
}
