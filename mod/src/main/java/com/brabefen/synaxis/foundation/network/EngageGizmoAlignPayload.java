/*
 * Packet payload that names a single physics body by its BodyId, for the engage gizmo align
 * action. The body id is encoded through EngageGizmoTransformPayload's package-level helpers, so
 * both payloads lay it out identically.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.physics.BodyId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record EngageGizmoAlignPayload(BodyId bodyId) implements CustomPacketPayload {
    public static final Type<EngageGizmoAlignPayload> TYPE =
            new Type<>(Synaxis.id("engage_gizmo_align"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EngageGizmoAlignPayload> STREAM_CODEC =
            StreamCodec.ofMember(EngageGizmoAlignPayload::write, EngageGizmoAlignPayload::read);

    /**
     * Writes the dimension key string followed by the UUID, which read consumes in the same order.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        EngageGizmoTransformPayload.writeBodyId(buffer, bodyId);
    }

    private static EngageGizmoAlignPayload read(RegistryFriendlyByteBuf buffer) {
        return new EngageGizmoAlignPayload(EngageGizmoTransformPayload.readBodyId(buffer));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
