/*
 * Names one port on an endpoint to disconnect, using the endpoint's UUID, the port name and
 * whether it is an input or an output. The codec writes these three fields in order and read takes
 * them back in the same order. The compact constructor validates every instance, whether built
 * locally or decoded.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CimulinkDisconnectPortPayload(EndpointId endpointId, String port, boolean input) implements CustomPacketPayload {
    public static final Type<CimulinkDisconnectPortPayload> TYPE =
            new Type<>(Synaxis.id("cimulink_disconnect_port"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CimulinkDisconnectPortPayload> STREAM_CODEC =
            StreamCodec.ofMember(CimulinkDisconnectPortPayload::write, CimulinkDisconnectPortPayload::read);

    public CimulinkDisconnectPortPayload {
        if (endpointId == null) {
            throw new IllegalArgumentException("Cimulink disconnect payload requires an endpoint id");
        }
        // A name made only of whitespace is rejected as well, so a decoded packet with an empty or
        // blank port string throws instead of producing a payload.
        if (port == null || port.isBlank()) {
            throw new IllegalArgumentException("Cimulink disconnect payload requires a port");
        }
    }

    /**
     * The field order here must match read: UUID, then UTF string, then boolean.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(endpointId.value());
        buffer.writeUtf(port);
        buffer.writeBoolean(input);
    }

    private static CimulinkDisconnectPortPayload read(RegistryFriendlyByteBuf buffer) {
        return new CimulinkDisconnectPortPayload(
                EndpointId.of(buffer.readUUID()),
                buffer.readUtf(),
                buffer.readBoolean()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
