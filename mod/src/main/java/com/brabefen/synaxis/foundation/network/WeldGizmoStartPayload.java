/*
 * Carries two weld selection points as one custom network payload, encoded field by field.
 * STREAM_CODEC hands encoding to write, which serializes pointA and then pointB. It hands decoding
 * to read, which rebuilds them in the same order. Body ids go through
 * EngageGizmoTransformPayload's helpers, so they share that payload's wire form, and each vector
 * is sent as three raw doubles.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.compat.sableblueprint.weld.WeldSelectionPoint;
import com.brabefen.synaxis.foundation.physics.BodyId;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record WeldGizmoStartPayload(
        WeldSelectionPoint pointA,
        WeldSelectionPoint pointB
) implements CustomPacketPayload {
    /**
     * Registered id under which this payload is matched on the receiving side.
     */
    public static final Type<WeldGizmoStartPayload> TYPE = new Type<>(Synaxis.id("weld_gizmo_start"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WeldGizmoStartPayload> STREAM_CODEC = StreamCodec.ofMember(
            (value, buffer) -> value.write(buffer),
            WeldGizmoStartPayload::read
    );

    private void write(RegistryFriendlyByteBuf buffer) {
        writePoint(buffer, pointA);
        writePoint(buffer, pointB);
    }

    private static WeldGizmoStartPayload read(RegistryFriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the first readPoint yields pointA
        // and the second yields pointB, mirroring write.
        return new WeldGizmoStartPayload(readPoint(buffer), readPoint(buffer));
    }

    /**
     * The field order here is the wire format. readPoint consumes the same eight fields in the
     * same order, so adding or reordering a field means changing both methods together.
     */
    private static void writePoint(RegistryFriendlyByteBuf buffer, WeldSelectionPoint point) {
        EngageGizmoTransformPayload.writeBodyId(buffer, point.bodyId());
        buffer.writeBlockPos(point.blockPos());
        buffer.writeEnum(point.face());
        // As a VarInt, a small non-negative index takes one byte, while a negative one takes five.
        buffer.writeVarInt(point.snapIndex());
        writeVector(buffer, point.pointWorld());
        writeVector(buffer, point.pointModel());
        writeVector(buffer, point.normalWorld());
        writeVector(buffer, point.normalModel());
    }

    private static WeldSelectionPoint readPoint(RegistryFriendlyByteBuf buffer) {
        BodyId bodyId = EngageGizmoTransformPayload.readBodyId(buffer);
        BlockPos pos = buffer.readBlockPos();
        Direction face = buffer.readEnum(Direction.class);
        int snapIndex = buffer.readVarInt();
        Vector3d pointWorld = readVector(buffer);
        Vector3d pointModel = readVector(buffer);
        Vector3d normalWorld = readVector(buffer);
        Vector3d normalModel = readVector(buffer);
        return new WeldSelectionPoint(bodyId, pos, face, snapIndex, pointWorld, pointModel, normalWorld, normalModel);
    }

    private static void writeVector(RegistryFriendlyByteBuf buffer, Vector3dc vector) {
        buffer.writeDouble(vector.x());
        buffer.writeDouble(vector.y());
        buffer.writeDouble(vector.z());
    }

    /**
     * Builds a fresh vector on each call. The three reads happen x, y, z in argument order,
     * matching writeVector.
     */
    private static Vector3d readVector(RegistryFriendlyByteBuf buffer) {
        return new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
