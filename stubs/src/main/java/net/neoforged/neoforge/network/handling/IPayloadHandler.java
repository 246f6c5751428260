// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadHandler: a plain replacement written from this program's callers.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Handles one kind of payload.
 */
@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {
    void handle(T payload, IPayloadContext context);
}
