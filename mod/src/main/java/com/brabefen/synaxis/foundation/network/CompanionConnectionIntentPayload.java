/*
 * Describes a request to connect a companion at target to an owner block, giving the side the
 * companion faces and an alignment direction. Both positions are required. A missing companion
 * direction falls back to UP, and a missing alignment comes from defaultAlignment. The wire form
 * is two BlockPos values followed by the two directions as enums, decoded in the same order.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CompanionConnectionIntentPayload(
        BlockPos owner,
        BlockPos target,
        Direction companionDirection,
        Direction companionAlignmentDirection
) implements CustomPacketPayload {
    public static final Type<CompanionConnectionIntentPayload> TYPE = new Type<>(Synaxis.id("companion_connection_intent"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CompanionConnectionIntentPayload> STREAM_CODEC = StreamCodec.ofMember(
            CompanionConnectionIntentPayload::write,
            CompanionConnectionIntentPayload::read
    );

    public CompanionConnectionIntentPayload {
        if (owner == null || target == null) {
            throw new IllegalArgumentException("Companion connection intent requires owner and target positions");
        }
        // The companion direction is resolved first because the default alignment depends on it.
        companionDirection = companionDirection == null ? Direction.UP : companionDirection;
        companionAlignmentDirection = companionAlignmentDirection == null
                ? defaultAlignment(companionDirection)
                : companionAlignmentDirection;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(owner);
        buffer.writeBlockPos(target);
        buffer.writeEnum(companionDirection);
        buffer.writeEnum(companionAlignmentDirection);
    }

    private static CompanionConnectionIntentPayload read(RegistryFriendlyByteBuf buffer) {
        return new CompanionConnectionIntentPayload(
                buffer.readBlockPos(),
                buffer.readBlockPos(),
                buffer.readEnum(Direction.class),
                buffer.readEnum(Direction.class)
        );
    }

    /**
     * Returns a direction on a different axis than the given one. UP and DOWN map to NORTH, and
     * any horizontal direction such as EAST maps to UP. Null is treated as UP and so yields NORTH.
     * The method is package-visible, so other classes in this package can reuse the same default.
     */
    static Direction defaultAlignment(Direction direction) {
        Direction resolved = direction == null ? Direction.UP : direction;
        return resolved.getAxis() == Direction.Axis.Y ? Direction.NORTH : Direction.UP;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
