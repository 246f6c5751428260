/*
 * Packet telling the client that an observed circuit layer view is no longer valid. It carries the
 * endpoint, the observed path, a revision, an optional valid ancestor path and a reason text.
 * Paths use the request payload's shared path codec, so they obey the same segment limits.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CimulinkCircuitLayerInvalidation;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerPath;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CimulinkCircuitLayerInvalidPayload(CimulinkCircuitLayerInvalidation invalidation) implements CustomPacketPayload {

    /**
     * Maximum reason length, used for both encoding and decoding. Decoding rejects longer strings.
     */
    private static final int MAX_REASON_LENGTH = 256;

    public static final Type<CimulinkCircuitLayerInvalidPayload> TYPE = new Type<>(Synaxis.id("cimulink_circuit_layer_invalid"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CimulinkCircuitLayerInvalidPayload> STREAM_CODEC =
            StreamCodec.ofMember(CimulinkCircuitLayerInvalidPayload::write, CimulinkCircuitLayerInvalidPayload::read);

    /**
     * Rejects null at construction, so write can dereference the invalidation without checks.
     */
    public CimulinkCircuitLayerInvalidPayload {
        if (invalidation == null) {
            throw new IllegalArgumentException("Circuit layer invalid payload requires an invalidation");
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(invalidation.endpointId().value());
        CimulinkCircuitLayerRequestPayload.writePath(buffer, invalidation.observedPath());
        buffer.writeLong(invalidation.revision());
        // Writes a presence flag, followed by the ancestor path only when the flag is set. On
        // read, an unset flag leaves validAncestorPath null.
        buffer.writeBoolean(invalidation.hasValidAncestor());
        if (invalidation.hasValidAncestor()) {
            CimulinkCircuitLayerRequestPayload.writePath(buffer, invalidation.validAncestorPath());
        }
        // The reason is written last. Reading mirrors this order, so any change to field order
        // must be made in both methods.
        buffer.writeUtf(invalidation.reason(), MAX_REASON_LENGTH);
    }

    private static CimulinkCircuitLayerInvalidPayload read(RegistryFriendlyByteBuf buffer) {
        EndpointId endpointId = EndpointId.of(buffer.readUUID());
        CircuitLayerPath observedPath = CimulinkCircuitLayerRequestPayload.readPath(buffer);
        long revision = buffer.readLong();
        CircuitLayerPath validAncestorPath = null;
        if (buffer.readBoolean()) {
            validAncestorPath = CimulinkCircuitLayerRequestPayload.readPath(buffer);
        }
        String reason = buffer.readUtf(MAX_REASON_LENGTH);
        return new CimulinkCircuitLayerInvalidPayload(new CimulinkCircuitLayerInvalidation(
                endpointId,
                observedPath,
                revision,
                validAncestorPath,
                reason
        ));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
