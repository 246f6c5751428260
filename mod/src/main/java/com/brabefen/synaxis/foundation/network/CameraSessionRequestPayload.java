/*
 * Names the block for which a camera session is wanted; the only field sent is its position.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Request to start a camera session for the block at the given position. */
public record CameraSessionRequestPayload(BlockPos pos) implements CustomPacketPayload {
    public static final Type<CameraSessionRequestPayload> TYPE =
            new Type<>(Synaxis.id("camera_session_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraSessionRequestPayload> STREAM_CODEC =
            StreamCodec.ofMember((payload, buffer) -> payload.write(buffer), buffer -> read(buffer));

    private void write(RegistryFriendlyByteBuf buffer) {
        // writeBlockPos packs the coordinates into one long, so the payload body is eight bytes.
        buffer.writeBlockPos(pos);
    }

    private static CameraSessionRequestPayload read(RegistryFriendlyByteBuf buffer) {
        return new CameraSessionRequestPayload(buffer.readBlockPos());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
