/*
 * Pairs a resource-location type id with an opaque byte array and provides the stream codec for
 * it. The codec writes the id first and then the length-prefixed bytes, and reads them back in
 * that same order.
 */
package com.brabefen.synaxis.foundation.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public record EncodedUiSessionData(
        ResourceLocation typeId,
        byte[] data
) {
    public static final StreamCodec<RegistryFriendlyByteBuf, EncodedUiSessionData> STREAM_CODEC =
            StreamCodec.ofMember(EncodedUiSessionData::write, EncodedUiSessionData::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeResourceLocation(typeId);
        buffer.writeByteArray(data);
    }

    private static EncodedUiSessionData read(RegistryFriendlyByteBuf buffer) {
        return new EncodedUiSessionData(buffer.readResourceLocation(), buffer.readByteArray());
    }
}
