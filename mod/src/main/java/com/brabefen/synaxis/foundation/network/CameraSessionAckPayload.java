/*
 * Answers a camera session request for a block position with an accepted flag and a message. A
 * null message is sent as an empty string, so the decoded record always holds a non-null message.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Response to a camera session request, with an optional message. */
public record CameraSessionAckPayload(BlockPos pos, boolean accepted, String message) implements CustomPacketPayload {
    public static final Type<CameraSessionAckPayload> TYPE =
            new Type<>(Synaxis.id("camera_session_ack"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraSessionAckPayload> STREAM_CODEC =
            StreamCodec.ofMember((payload, buffer) -> payload.write(buffer), buffer -> read(buffer));

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        buffer.writeBoolean(accepted);
        // Uses the default string limit of 32767 characters on both ends, so a longer message
        // fails to encode; null is written as an empty string rather than failing.
        buffer.writeUtf(message == null ? "" : message);
    }

    private static CameraSessionAckPayload read(RegistryFriendlyByteBuf buffer) {
        return new CameraSessionAckPayload(buffer.readBlockPos(), buffer.readBoolean(), buffer.readUtf());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
