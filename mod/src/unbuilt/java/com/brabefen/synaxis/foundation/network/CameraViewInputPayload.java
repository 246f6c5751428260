/*
 * One sample of camera view input for a block: a sequence number, yaw, pitch and an active flag.
 * write and read walk the fields in the same order, position first, so any field added has to go
 * into both at the same place.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** One sequenced camera/view input sample (yaw, pitch, active flag). */
public record CameraViewInputPayload(BlockPos pos, long sequence, float yaw, float pitch, boolean active)
        implements CustomPacketPayload {
    public static final Type<CameraViewInputPayload> TYPE =
            new Type<>(Synaxis.id("camera_view_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraViewInputPayload> STREAM_CODEC =
            StreamCodec.ofMember((payload, buffer) -> payload.write(buffer), buffer -> read(buffer));

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        // Sent as a VarLong, so small sequence numbers take one or two bytes, while a negative
        // sequence takes the full ten.
        buffer.writeVarLong(sequence);
        // Yaw and pitch are written as raw 4-byte floats, not quantized, so the reader gets
        // exactly the values that were sent.
        buffer.writeFloat(yaw);
        buffer.writeFloat(pitch);
        buffer.writeBoolean(active);
    }

    private static CameraViewInputPayload read(RegistryFriendlyByteBuf buffer) {
        return new CameraViewInputPayload(
                buffer.readBlockPos(),
                buffer.readVarLong(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readBoolean()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
