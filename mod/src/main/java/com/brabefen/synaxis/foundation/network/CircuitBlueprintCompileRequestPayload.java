/*
 * Carries two block positions naming the corners of a region to compile into a circuit blueprint.
 * Both corners are required, and they travel as two BlockPos values in first-then-second order.
 * read passes them straight back to the constructor, which throws if either one is null.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CircuitBlueprintCompileRequestPayload(BlockPos first, BlockPos second) implements CustomPacketPayload {
    public static final Type<CircuitBlueprintCompileRequestPayload> TYPE = new Type<>(Synaxis.id("circuit_blueprint_compile_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CircuitBlueprintCompileRequestPayload> STREAM_CODEC = StreamCodec.ofMember(
            CircuitBlueprintCompileRequestPayload::write,
            CircuitBlueprintCompileRequestPayload::read
    );

    public CircuitBlueprintCompileRequestPayload {
        if (first == null || second == null) {
            throw new IllegalArgumentException("Circuit blueprint compile request requires two corners");
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(first);
        buffer.writeBlockPos(second);
    }

    private static CircuitBlueprintCompileRequestPayload read(RegistryFriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the first readBlockPos fills first and the
        // second fills second, matching the order in write.
        return new CircuitBlueprintCompileRequestPayload(buffer.readBlockPos(), buffer.readBlockPos());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
