/*
 * Asks for a Cimulink link from one endpoint's port to another endpoint's port. The compact
 * constructor rejects null endpoints and null or blank port names, and because read calls that
 * constructor, a received packet that breaks these rules throws while decoding instead of reaching
 * a handler.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CimulinkConnectPayload(
    EndpointId fromEndpointId,
    String fromPort,
    EndpointId toEndpointId,
    String toPort
) implements CustomPacketPayload {
    public static final Type<CimulinkConnectPayload> TYPE = new Type<>(Synaxis.id("cimulink_connect"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CimulinkConnectPayload> STREAM_CODEC = StreamCodec.ofMember(
        (payload, buffer) -> payload.write(buffer),
        buffer -> read(buffer)
    );

    /**
     * Validation runs for every construction path, including decoding, so handlers can rely on
     * both endpoints and both ports being present.
     */
    public CimulinkConnectPayload {
        if (fromEndpointId == null || toEndpointId == null) {
            throw new IllegalArgumentException("Cimulink connect payload requires both endpoints");
        }
        if (fromPort == null || fromPort.isBlank() || toPort == null || toPort.isBlank()) {
            throw new IllegalArgumentException("Cimulink connect payload requires both ports");
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // Each endpoint goes over the wire as its raw UUID (two longs, 16 bytes), and read wraps
        // it again with EndpointId.of.
        buffer.writeUUID(fromEndpointId.value());
        // Ports use the default 32767-character string limit, and an empty string that is read
        // back fails the blank check in the constructor.
        buffer.writeUtf(fromPort);
        buffer.writeUUID(toEndpointId.value());
        buffer.writeUtf(toPort);
    }

    private static CimulinkConnectPayload read(RegistryFriendlyByteBuf buffer) {
        return new CimulinkConnectPayload(
            EndpointId.of(buffer.readUUID()),
            buffer.readUtf(),
            EndpointId.of(buffer.readUUID()),
            buffer.readUtf()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
