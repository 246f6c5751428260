/*
 * Pairs a field identifier with an already-encoded byte array for that field. The codec writes the
 * id as a VarInt and the bytes with a length prefix, and read takes them back in the same order.
 * It is not itself a CustomPacketPayload.
 */
package com.brabefen.synaxis.foundation.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record EncodedFieldDelta(int fieldId, byte[] data) {
    public static final StreamCodec<RegistryFriendlyByteBuf, EncodedFieldDelta> STREAM_CODEC =
            StreamCodec.ofMember(EncodedFieldDelta::write, EncodedFieldDelta::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(fieldId);
        buffer.writeByteArray(data);
    }

    private static EncodedFieldDelta read(RegistryFriendlyByteBuf buffer) {
        return new EncodedFieldDelta(buffer.readVarInt(), buffer.readByteArray());
    }
}
