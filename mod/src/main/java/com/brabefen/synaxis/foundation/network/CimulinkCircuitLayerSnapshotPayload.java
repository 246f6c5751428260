/*
 * Server-to-client snapshot of one circuit layer view. It carries the endpoint, path, tick, title,
 * the circuit definition and layout as NBT, and a list of diagnostics. The write and read methods
 * mirror each other field by field, and the diagnostics list is capped in count and in string
 * length.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CimulinkCircuitNbt;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CimulinkCircuitLayerView;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerPath;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CimulinkCircuitLayerSnapshotPayload(CimulinkCircuitLayerView view) implements CustomPacketPayload {

    /**
     * Limits for the title and for each diagnostic string, plus the maximum number of diagnostics,
     * applied on both write and read.
     */
    private static final int MAX_TITLE_LENGTH = 128;
    private static final int MAX_DIAGNOSTIC_LENGTH = 512;
    private static final int MAX_DIAGNOSTICS = 16;

    public static final Type<CimulinkCircuitLayerSnapshotPayload> TYPE = new Type<>(Synaxis.id("cimulink_circuit_layer_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CimulinkCircuitLayerSnapshotPayload> STREAM_CODEC =
            StreamCodec.ofMember(CimulinkCircuitLayerSnapshotPayload::write, CimulinkCircuitLayerSnapshotPayload::read);

    /**
     * A null view is rejected here, so write can read every part of it without checks.
     */
    public CimulinkCircuitLayerSnapshotPayload {
        if (view == null) {
            throw new IllegalArgumentException("Circuit layer snapshot payload requires a view");
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(view.endpointId().value());
        CimulinkCircuitLayerRequestPayload.writePath(buffer, view.path());
        buffer.writeLong(view.tick());
        buffer.writeUtf(view.title(), MAX_TITLE_LENGTH);
        // The definition and layout travel as NBT, encoded by CimulinkCircuitNbt and GraphLayout
        // and decoded by their matching fromTag methods in read.
        buffer.writeNbt(CimulinkCircuitNbt.definitionToTag(view.definition()));
        buffer.writeNbt(view.layout().toTag());
        // Extra diagnostics are dropped. For example, 20 diagnostics are written as count 16
        // followed by the first 16.
        buffer.writeVarInt(Math.min(MAX_DIAGNOSTICS, view.diagnostics().size()));
        view.diagnostics().stream()
                .limit(MAX_DIAGNOSTICS)
                .forEach(diagnostic -> buffer.writeUtf(diagnostic, MAX_DIAGNOSTIC_LENGTH));
    }

    private static CimulinkCircuitLayerSnapshotPayload read(RegistryFriendlyByteBuf buffer) {
        EndpointId endpointId = EndpointId.of(buffer.readUUID());
        CircuitLayerPath path = CimulinkCircuitLayerRequestPayload.readPath(buffer);
        long tick = buffer.readLong();
        String title = buffer.readUtf(MAX_TITLE_LENGTH);
        CompoundTag definitionTag = buffer.readNbt();
        CompoundTag layoutTag = buffer.readNbt();
        int diagnosticCount = buffer.readVarInt();
        // Rejects counts outside 0 to 16 before allocating the list.
        if (diagnosticCount < 0 || diagnosticCount > MAX_DIAGNOSTICS) {
            throw new IllegalArgumentException("Invalid circuit layer diagnostic count: " + diagnosticCount);
        }
        List<String> diagnostics = new ArrayList<>(diagnosticCount);
        for (int i = 0; i < diagnosticCount; i++) {
            diagnostics.add(buffer.readUtf(MAX_DIAGNOSTIC_LENGTH));
        }
        // Rebuilds the view in the same field order the writer used.
        return new CimulinkCircuitLayerSnapshotPayload(new CimulinkCircuitLayerView(
                endpointId,
                path,
                tick,
                title,
                CimulinkCircuitNbt.definitionFromTag(definitionTag),
                GraphLayout.fromTag(layoutTag),
                diagnostics
        ));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
