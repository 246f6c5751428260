/*
 * Reply payload for the engage gizmo session, reporting whether a request was accepted, whether a
 * session is active, and a text message. Fields go out as two booleans and then a UTF string, and
 * read consumes them in that same order.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record EngageGizmoSessionAckPayload(boolean accepted, boolean active, String message)
        implements CustomPacketPayload {
    public static final Type<EngageGizmoSessionAckPayload> TYPE =
            new Type<>(Synaxis.id("engage_gizmo_session_ack"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EngageGizmoSessionAckPayload> STREAM_CODEC =
            StreamCodec.ofMember(EngageGizmoSessionAckPayload::write, EngageGizmoSessionAckPayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(accepted);
        buffer.writeBoolean(active);
        // A null message is written as an empty string, so a decoded ack always has a non-null
        // message.
        buffer.writeUtf(message == null ? "" : message);
    }

    private static EngageGizmoSessionAckPayload read(RegistryFriendlyByteBuf buffer) {
        return new EngageGizmoSessionAckPayload(buffer.readBoolean(), buffer.readBoolean(), buffer.readUtf());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
