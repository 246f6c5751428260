/*
 * Client notice to stop watching one circuit layer, identified by an endpoint UUID and a layer
 * path. It uses the same path codec and limits as the request payload.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerPath;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CimulinkCircuitLayerUnwatchPayload(EndpointId endpointId, CircuitLayerPath path) implements CustomPacketPayload {

    public static final Type<CimulinkCircuitLayerUnwatchPayload> TYPE = new Type<>(Synaxis.id("cimulink_circuit_layer_unwatch"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CimulinkCircuitLayerUnwatchPayload> STREAM_CODEC =
            StreamCodec.ofMember(CimulinkCircuitLayerUnwatchPayload::write, CimulinkCircuitLayerUnwatchPayload::read);

    public CimulinkCircuitLayerUnwatchPayload {
        if (endpointId == null) {
            throw new IllegalArgumentException("Circuit layer unwatch requires an endpoint id");
        }
        // A null path becomes the root path, matching the request payload's handling of null.
        path = path == null ? CircuitLayerPath.root() : path;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(endpointId.value());
        CimulinkCircuitLayerRequestPayload.writePath(buffer, path);
    }

    private static CimulinkCircuitLayerUnwatchPayload read(RegistryFriendlyByteBuf buffer) {
        return new CimulinkCircuitLayerUnwatchPayload(EndpointId.of(buffer.readUUID()), CimulinkCircuitLayerRequestPayload.readPath(buffer));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
