/*
 * Carries only the owner block position of a companion link to be removed. The constructor throws
 * on a null owner, so a payload without a position cannot be built. On the wire the payload is a
 * single BlockPos, written and read back in the same form.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CompanionDisconnectPayload(BlockPos owner) implements CustomPacketPayload {
    public static final Type<CompanionDisconnectPayload> TYPE = new Type<>(Synaxis.id("companion_disconnect"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CompanionDisconnectPayload> STREAM_CODEC = StreamCodec.ofMember(
            CompanionDisconnectPayload::write,
            CompanionDisconnectPayload::read
    );

    public CompanionDisconnectPayload {
        if (owner == null) {
            throw new IllegalArgumentException("Companion disconnect requires an owner position");
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(owner);
    }

    private static CompanionDisconnectPayload read(RegistryFriendlyByteBuf buffer) {
        // Decoding goes through the canonical constructor, so the same null check applies to every
        // decoded payload.
        return new CompanionDisconnectPayload(buffer.readBlockPos());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
