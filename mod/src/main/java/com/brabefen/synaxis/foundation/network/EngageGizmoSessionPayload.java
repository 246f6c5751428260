/*
 * Packet payload carrying one boolean, start, for the engage gizmo session. STREAM_CODEC writes it
 * as a single boolean and read rebuilds the record from it.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record EngageGizmoSessionPayload(boolean start) implements CustomPacketPayload {
    public static final Type<EngageGizmoSessionPayload> TYPE =
            new Type<>(Synaxis.id("engage_gizmo_session"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EngageGizmoSessionPayload> STREAM_CODEC =
            StreamCodec.ofMember(EngageGizmoSessionPayload::write, EngageGizmoSessionPayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(start);
    }

    /**
     * readBoolean treats any nonzero byte as true, so every received byte yields a usable record.
     */
    private static EngageGizmoSessionPayload read(RegistryFriendlyByteBuf buffer) {
        return new EngageGizmoSessionPayload(buffer.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
