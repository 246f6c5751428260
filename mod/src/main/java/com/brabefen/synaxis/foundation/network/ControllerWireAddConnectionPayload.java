/*
 * Describes one wire connection to add between a source and a sink block position, with a
 * direction and a channel name. The codec writes the two positions, the direction enum and the
 * channel string in that order. Read consumes them in the same order to rebuild the record, and no
 * field is checked on construction.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ControllerWireAddConnectionPayload(
        BlockPos source,
        BlockPos sink,
        Direction direction,
        String channel
) implements CustomPacketPayload {
    public static final Type<ControllerWireAddConnectionPayload> TYPE =
            new Type<>(Synaxis.id("controller_wire_add_connection"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ControllerWireAddConnectionPayload> STREAM_CODEC =
            StreamCodec.ofMember(ControllerWireAddConnectionPayload::write, ControllerWireAddConnectionPayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        // Order matters here: swapping the two writeBlockPos calls would silently exchange source
        // and sink on the receiving side, since both have the same type.
        buffer.writeBlockPos(source);
        buffer.writeBlockPos(sink);
        buffer.writeEnum(direction);
        buffer.writeUtf(channel);
    }

    private static ControllerWireAddConnectionPayload read(RegistryFriendlyByteBuf buffer) {
        return new ControllerWireAddConnectionPayload(
                buffer.readBlockPos(),
                buffer.readBlockPos(),
                buffer.readEnum(Direction.class),
                buffer.readUtf()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
