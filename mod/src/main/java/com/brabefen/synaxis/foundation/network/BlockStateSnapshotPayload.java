/*
 * Carries the full set of encoded fields for one block and one sync target, as opposed to the
 * delta payload, which carries no target. The encoding is the position, the target ordinal and
 * then a length-prefixed field list, and read decodes them in that order.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.state.SyncTarget;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BlockStateSnapshotPayload(BlockPos pos, SyncTarget target, List<EncodedFieldDelta> fields)
        implements CustomPacketPayload {
    public static final Type<BlockStateSnapshotPayload> TYPE = new Type<>(Synaxis.id("block_state_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockStateSnapshotPayload> STREAM_CODEC = StreamCodec.ofMember(
            (payload, buffer) -> payload.write(buffer),
            buffer -> read(buffer)
    );

    /**
     * Same cap as the delta payload: ByteBufCodecs.list rejects more than 2048 fields, so a schema
     * with more fields for one target cannot be sent as a snapshot.
     */
    private static final int MAX_FIELDS = 2048;
    private static final StreamCodec<RegistryFriendlyByteBuf, List<EncodedFieldDelta>> FIELD_LIST =
            EncodedFieldDelta.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_FIELDS));

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        // The target sits between the position and the fields, and it must stay there to match
        // read, or the field list would be read from the enum's bytes.
        buffer.writeEnum(target);
        FIELD_LIST.encode(buffer, fields);
    }

    private static BlockStateSnapshotPayload read(RegistryFriendlyByteBuf buffer) {
        return new BlockStateSnapshotPayload(
                buffer.readBlockPos(),
                buffer.readEnum(SyncTarget.class),
                FIELD_LIST.decode(buffer)
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
