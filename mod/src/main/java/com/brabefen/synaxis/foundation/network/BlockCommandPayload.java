/*
 * Carries a command aimed at one block: a container id, the block position, a command identifier
 * and a byte array of arguments. The stream codec hands encoding to write and decoding to read,
 * which must handle the four fields in the same order, or the bytes will decode into the wrong
 * components.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BlockCommandPayload(int containerId, BlockPos pos, ResourceLocation commandId, byte[] data) implements CustomPacketPayload {
    /**
     * Sent as an ordinary VarInt, and a negative VarInt always takes the full five bytes, so this
     * value costs four bytes more than a small positive id.
     */
    public static final int NO_CONTAINER = -1;

    public static final Type<BlockCommandPayload> TYPE = new Type<>(Synaxis.id("block_command"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockCommandPayload> STREAM_CODEC = StreamCodec.ofMember(
        (payload, buffer) -> payload.write(buffer),
        buffer -> read(buffer)
    );

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        buffer.writeBlockPos(pos);
        buffer.writeResourceLocation(commandId);
        // The array is written with a VarInt length prefix, so an empty array costs one byte.
        buffer.writeByteArray(data);
    }

    private static BlockCommandPayload read(RegistryFriendlyByteBuf buffer) {
        return new BlockCommandPayload(buffer.readVarInt(), buffer.readBlockPos(), buffer.readResourceLocation(), buffer.readByteArray());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
