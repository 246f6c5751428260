/*
 * Carries a whole controller wire network as one NBT compound, so the full state is sent at once.
 * The constructor stores a copy of the tag, or an empty compound for null. Read substitutes an
 * empty compound when the buffer holds no tag.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ControllerWireFullSyncPayload(CompoundTag network) implements CustomPacketPayload {
    public static final Type<ControllerWireFullSyncPayload> TYPE =
            new Type<>(Synaxis.id("controller_wire_full_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ControllerWireFullSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(ControllerWireFullSyncPayload::write, ControllerWireFullSyncPayload::read);

    public ControllerWireFullSyncPayload {
        // The copy keeps later edits to the caller's tag from changing this payload, and turning
        // null into an empty compound leaves write a tag to send.
        network = network == null ? new CompoundTag() : network.copy();
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeNbt(network);
    }

    private static ControllerWireFullSyncPayload read(RegistryFriendlyByteBuf buffer) {
        CompoundTag tag = buffer.readNbt();
        return new ControllerWireFullSyncPayload(tag == null ? new CompoundTag() : tag);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
