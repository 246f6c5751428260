// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: a plain replacement written from this program's callers.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Sends payloads. There is one connection here, inside this process: the local client and the
 * server. Each payload is encoded, decoded and handed to the receiving side's registered handler.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** From the client to the server. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.deliverToServer(payload);
        for (CustomPacketPayload next : payloads) {
            NetworkRegistry.deliverToServer(next);
        }
    }

    /** From the server to one player's client. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.deliverToClient(payload, player);
        for (CustomPacketPayload next : payloads) {
            NetworkRegistry.deliverToClient(next, player);
        }
    }

    /** From the server to every client in the level; here that is the local client. */
    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sendToLocalClient(payload, payloads);
    }

    /** From the server to every client that sees the chunk; here that is the local client. */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sendToLocalClient(payload, payloads);
    }

    /** From the server to every client; here that is the local client. */
    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sendToLocalClient(payload, payloads);
    }

    private static void sendToLocalClient(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.deliverToClient(payload, null);
        for (CustomPacketPayload next : payloads) {
            NetworkRegistry.deliverToClient(next, null);
        }
    }
}
