/*
 * Carries a single link identifier across the network, so the receiving side can act on that link.
 * The stream codec writes the link's UUID and reads it back through LinkId.of. The compact
 * constructor rejects a null id for locally built and decoded instances alike.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CimulinkDisconnectLinkPayload(LinkId linkId) implements CustomPacketPayload {
    public static final Type<CimulinkDisconnectLinkPayload> TYPE =
            new Type<>(Synaxis.id("cimulink_disconnect_link"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CimulinkDisconnectLinkPayload> STREAM_CODEC =
            StreamCodec.ofMember(CimulinkDisconnectLinkPayload::write, CimulinkDisconnectLinkPayload::read);

    public CimulinkDisconnectLinkPayload {
        if (linkId == null) {
            throw new IllegalArgumentException("Cimulink disconnect link payload requires a link id");
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // Only the raw UUID goes on the wire, and read rebuilds the LinkId from it, so both
        // methods must keep this single-field layout.
        buffer.writeUUID(linkId.value());
    }

    private static CimulinkDisconnectLinkPayload read(RegistryFriendlyByteBuf buffer) {
        return new CimulinkDisconnectLinkPayload(LinkId.of(buffer.readUUID()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
