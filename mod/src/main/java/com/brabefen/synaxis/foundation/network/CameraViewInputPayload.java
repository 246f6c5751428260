/*
 * Packet carrying a player's camera view input for the block at pos: a sequence number, a rotation
 * mode, yaw, pitch and an active flag. Fields are encoded in declaration order, with the sequence
 * as a VarLong and the mode as its enum ordinal.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CameraViewInputPayload(
        BlockPos pos,
        long sequence,
        ViewRotationMode mode,
        float yaw,
        float pitch,
        boolean active
) implements CustomPacketPayload {

    public static final Type<CameraViewInputPayload> TYPE = new Type<>(Synaxis.id("camera_view_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraViewInputPayload> STREAM_CODEC = StreamCodec.ofMember(
            CameraViewInputPayload::write,
            CameraViewInputPayload::read
    );

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        buffer.writeVarLong(sequence);
        // A null mode is sent as FOLLOW_BODY, so a decoded payload never carries a null mode.
        buffer.writeVarInt(mode == null ? ViewRotationMode.FOLLOW_BODY.ordinal() : mode.ordinal());
        buffer.writeFloat(yaw);
        buffer.writeFloat(pitch);
        buffer.writeBoolean(active);
    }

    /**
     * The read order must match write exactly: pos, sequence, mode, yaw, pitch, active.
     */
    private static CameraViewInputPayload read(RegistryFriendlyByteBuf buffer) {
        return new CameraViewInputPayload(
                buffer.readBlockPos(),
                buffer.readVarLong(),
                readMode(buffer),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readBoolean()
        );
    }

    private static ViewRotationMode readMode(RegistryFriendlyByteBuf buffer) {
        int ordinal = buffer.readVarInt();
        ViewRotationMode[] values = ViewRotationMode.values();
        // An out-of-range ordinal, such as a negative value or one at least values().length,
        // decodes as FOLLOW_BODY instead of throwing. Ordinals depend on enum declaration order
        // being the same on both sides.
        if (ordinal < 0 || ordinal >= values.length) {
            return ViewRotationMode.FOLLOW_BODY;
        }
        return values[ordinal];
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
