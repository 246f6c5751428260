/*
 * Sends the changed state fields of the block at one position as a list of encoded field deltas.
 * write emits the position and then the length-prefixed list, and read consumes them in that
 * order, so changing one without the other breaks decoding.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BlockStateDeltaPayload(BlockPos pos, List<EncodedFieldDelta> fields) implements CustomPacketPayload {
    public static final Type<BlockStateDeltaPayload> TYPE = new Type<>(Synaxis.id("block_state_delta"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockStateDeltaPayload> STREAM_CODEC = StreamCodec.ofMember(
            (payload, buffer) -> payload.write(buffer),
            buffer -> read(buffer)
    );

    /**
     * Passed to ByteBufCodecs.list, which fails when a list has more than 2048 entries, so a delta
     * larger than that cannot be sent or received.
     */
    private static final int MAX_FIELDS = 2048;
    /**
     * Built once from the per-entry codec. It writes a VarInt count followed by each entry,
     * encoded with EncodedFieldDelta.STREAM_CODEC.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<EncodedFieldDelta>> FIELD_LIST =
            EncodedFieldDelta.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_FIELDS));

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        FIELD_LIST.encode(buffer, fields);
    }

    private static BlockStateDeltaPayload read(RegistryFriendlyByteBuf buffer) {
        return new BlockStateDeltaPayload(buffer.readBlockPos(), FIELD_LIST.decode(buffer));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
