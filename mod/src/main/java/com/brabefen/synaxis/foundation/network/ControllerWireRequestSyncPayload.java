/*
 * Signals a request for a controller wire sync without carrying any data; only the payload type
 * identifies it. Nothing is written, and read returns the shared INSTANCE.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ControllerWireRequestSyncPayload() implements CustomPacketPayload {
    /**
     * One shared instance is enough because the record has no components, so every empty request
     * is equal to it.
     */
    public static final ControllerWireRequestSyncPayload INSTANCE = new ControllerWireRequestSyncPayload();
    public static final Type<ControllerWireRequestSyncPayload> TYPE =
            new Type<>(Synaxis.id("controller_wire_request_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ControllerWireRequestSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(ControllerWireRequestSyncPayload::write, ControllerWireRequestSyncPayload::read);

    /**
     * Writes no bytes; the type id alone carries the request.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
    }

    private static ControllerWireRequestSyncPayload read(RegistryFriendlyByteBuf buffer) {
        return INSTANCE;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
