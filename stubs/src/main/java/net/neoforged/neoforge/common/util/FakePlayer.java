// Stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayer: a plain replacement written from this program's callers.
package net.neoforged.neoforge.common.util;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A server player with no client behind it, used by machines that act like a player.
 */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(server, level, uuid, name);
    }
}
