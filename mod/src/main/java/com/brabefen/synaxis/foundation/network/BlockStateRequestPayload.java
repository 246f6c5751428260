/*
 * Asks for the state of the block at a position for one sync target; the encoding is the block
 * position followed by the target enum.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.state.SyncTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BlockStateRequestPayload(BlockPos pos, SyncTarget target) implements CustomPacketPayload {
    public static final Type<BlockStateRequestPayload> TYPE = new Type<>(Synaxis.id("block_state_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockStateRequestPayload> STREAM_CODEC = StreamCodec.ofMember(
            (payload, buffer) -> payload.write(buffer),
            buffer -> read(buffer)
    );

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        // writeEnum sends the constant's ordinal as a VarInt. Reordering or inserting SyncTarget
        // constants changes what the numbers already in use mean, and an ordinal that is out of
        // range on the reading side fails to decode.
        buffer.writeEnum(target);
    }

    private static BlockStateRequestPayload read(RegistryFriendlyByteBuf buffer) {
        return new BlockStateRequestPayload(buffer.readBlockPos(), buffer.readEnum(SyncTarget.class));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
