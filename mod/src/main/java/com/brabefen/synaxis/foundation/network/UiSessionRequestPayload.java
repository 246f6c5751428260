/*
 * Network payload that names a UI session by container id, block position and session resource
 * location, under its own payload type. The codec writes the container id as a varint, then the
 * block position, then the session id, and read consumes them in exactly that order. Changing the
 * order on one side without the other would misread every field after the change.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UiSessionRequestPayload(
        int containerId,
        BlockPos pos,
        ResourceLocation sessionId
) implements CustomPacketPayload {
    public static final Type<UiSessionRequestPayload> TYPE =
            new Type<>(Synaxis.id("ui_session_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UiSessionRequestPayload> STREAM_CODEC =
            StreamCodec.ofMember(UiSessionRequestPayload::write, UiSessionRequestPayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        buffer.writeBlockPos(pos);
        buffer.writeResourceLocation(sessionId);
    }

    private static UiSessionRequestPayload read(RegistryFriendlyByteBuf buffer) {
        return new UiSessionRequestPayload(buffer.readVarInt(), buffer.readBlockPos(), buffer.readResourceLocation());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
