/*
 * Reports whether a block command was accepted, echoing the container id, position and command id
 * and adding a text message. write and read handle the fields in the same order, and the compact
 * constructor ensures that the message is never null, both when the record is built locally and
 * after decoding.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BlockCommandResultPayload(
    int containerId,
    BlockPos pos,
    ResourceLocation commandId,
    boolean accepted,
    String message
) implements CustomPacketPayload {
    /**
     * Used by both writeUtf and readUtf, so encoding a message longer than 1024 characters throws,
     * and a received string over that length is rejected.
     */
    private static final int MAX_MESSAGE_LENGTH = 1024;

    /**
     * Turns a null message into an empty string, so write never passes null to writeUtf and
     * receivers never see null.
     */
    public BlockCommandResultPayload {
        message = message == null ? "" : message;
    }

    public static final Type<BlockCommandResultPayload> TYPE = new Type<>(Synaxis.id("block_command_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockCommandResultPayload> STREAM_CODEC = StreamCodec.ofMember(
        (payload, buffer) -> payload.write(buffer),
        buffer -> read(buffer)
    );

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        buffer.writeBlockPos(pos);
        buffer.writeResourceLocation(commandId);
        buffer.writeBoolean(accepted);
        // The message goes last, after the fixed-size boolean, in the same position that read
        // expects.
        buffer.writeUtf(message, MAX_MESSAGE_LENGTH);
    }

    private static BlockCommandResultPayload read(RegistryFriendlyByteBuf buffer) {
        return new BlockCommandResultPayload(
            buffer.readVarInt(),
            buffer.readBlockPos(),
            buffer.readResourceLocation(),
            buffer.readBoolean(),
            buffer.readUtf(MAX_MESSAGE_LENGTH)
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
