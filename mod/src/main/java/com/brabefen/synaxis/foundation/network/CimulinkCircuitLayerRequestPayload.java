/*
 * Client request to view one circuit layer, identified by an endpoint UUID and a path of string
 * segments. It also holds the shared path codec used by the invalid, snapshot and unwatch
 * payloads. Writing caps the segment count, and reading rejects counts outside the same cap.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerPath;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CimulinkCircuitLayerRequestPayload(EndpointId endpointId, CircuitLayerPath path) implements CustomPacketPayload {

    /**
     * Shared limits for every payload that uses writePath and readPath: at most 32 segments of at
     * most 128 characters each.
     */
    private static final int MAX_PATH_SEGMENTS = 32;
    private static final int MAX_SEGMENT_LENGTH = 128;

    public static final Type<CimulinkCircuitLayerRequestPayload> TYPE = new Type<>(Synaxis.id("cimulink_circuit_layer_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CimulinkCircuitLayerRequestPayload> STREAM_CODEC =
            StreamCodec.ofMember(CimulinkCircuitLayerRequestPayload::write, CimulinkCircuitLayerRequestPayload::read);

    public CimulinkCircuitLayerRequestPayload {
        if (endpointId == null) {
            throw new IllegalArgumentException("Circuit layer request requires an endpoint id");
        }
        // A null path becomes the root path, so encoding never has to deal with null.
        path = path == null ? CircuitLayerPath.root() : path;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(endpointId.value());
        writePath(buffer, path);
    }

    private static CimulinkCircuitLayerRequestPayload read(RegistryFriendlyByteBuf buffer) {
        return new CimulinkCircuitLayerRequestPayload(EndpointId.of(buffer.readUUID()), readPath(buffer));
    }

    /**
     * Extra segments are dropped silently. For example, a 40-segment path is sent as count 32
     * followed by its first 32 segments, so the receiver sees a shorter path.
     */
    static void writePath(RegistryFriendlyByteBuf buffer, CircuitLayerPath path) {
        var segments = (path == null ? CircuitLayerPath.root() : path).encodedSegments();
        buffer.writeVarInt(Math.min(MAX_PATH_SEGMENTS, segments.size()));
        segments.stream()
                .limit(MAX_PATH_SEGMENTS)
                .forEach(segment -> buffer.writeUtf(segment, MAX_SEGMENT_LENGTH));
    }

    static CircuitLayerPath readPath(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // Checks the count against the cap before allocating, so a corrupt or hostile count cannot
        // allocate a huge list. Valid counts run from 0 to 32.
        if (size < 0 || size > MAX_PATH_SEGMENTS) {
            throw new IllegalArgumentException("Invalid circuit layer path size: " + size);
        }
        List<String> segments = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            segments.add(buffer.readUtf(MAX_SEGMENT_LENGTH));
        }
        return CircuitLayerPath.ofStrings(segments);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
