/*
 * Network payload that sends a batch of encoded UI session entries for one container id and block
 * position. Its codec writes the id and the position, then a counted list in which each entry uses
 * EncodedUiSessionData's own codec. Read mirrors write field for field.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record UiSessionSnapshotPayload(
        int containerId,
        BlockPos pos,
        List<EncodedUiSessionData> entries
) implements CustomPacketPayload {
    public static final Type<UiSessionSnapshotPayload> TYPE =
            new Type<>(Synaxis.id("ui_session_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UiSessionSnapshotPayload> STREAM_CODEC =
            StreamCodec.ofMember(UiSessionSnapshotPayload::write, UiSessionSnapshotPayload::read);
    /**
     * Size bound given to ByteBufCodecs.list. A list longer than 256 entries fails to encode on
     * send, and a count above 256 fails to decode on receipt.
     */
    private static final int MAX_ENTRIES = 256;
    private static final StreamCodec<RegistryFriendlyByteBuf, List<EncodedUiSessionData>> ENTRY_LIST =
            EncodedUiSessionData.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ENTRIES));

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        buffer.writeBlockPos(pos);
        ENTRY_LIST.encode(buffer, entries);
    }

    private static UiSessionSnapshotPayload read(RegistryFriendlyByteBuf buffer) {
        return new UiSessionSnapshotPayload(buffer.readVarInt(), buffer.readBlockPos(), ENTRY_LIST.decode(buffer));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
