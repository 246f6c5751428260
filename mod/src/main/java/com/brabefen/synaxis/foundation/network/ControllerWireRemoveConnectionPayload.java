/*
 * Describes one wire connection to remove, keyed by source and sink positions, direction and
 * channel. It has the same fields and wire layout as the add-connection payload but its own type
 * id, so the receiver can tell the two apart. Write and read handle the fields in the same order,
 * and nothing is validated.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ControllerWireRemoveConnectionPayload(
        BlockPos source,
        BlockPos sink,
        Direction direction,
        String channel
) implements CustomPacketPayload {
    public static final Type<ControllerWireRemoveConnectionPayload> TYPE =
            new Type<>(Synaxis.id("controller_wire_remove_connection"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ControllerWireRemoveConnectionPayload> STREAM_CODEC =
            StreamCodec.ofMember(ControllerWireRemoveConnectionPayload::write, ControllerWireRemoveConnectionPayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        // The connection to remove is identified only by these four values, so each must
        // round-trip exactly and in this order.
        buffer.writeBlockPos(source);
        buffer.writeBlockPos(sink);
        buffer.writeEnum(direction);
        buffer.writeUtf(channel);
    }

    private static ControllerWireRemoveConnectionPayload read(RegistryFriendlyByteBuf buffer) {
        return new ControllerWireRemoveConnectionPayload(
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
