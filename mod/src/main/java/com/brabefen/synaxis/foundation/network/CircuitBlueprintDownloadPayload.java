/*
 * Delivers a compiled circuit blueprint as an NBT tag, together with a file name and a short list
 * of messages. The constructor normalizes every input: a null or blank name becomes
 * compiled_circuit, a null tag becomes an empty one, and messages are filtered and capped at 16.
 * Encoding limits the name to 128 characters and each message to 512, with the tag written as NBT
 * between them.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CircuitBlueprintDownloadPayload(String fileName, CompoundTag blueprintTag, List<String> messages)
        implements CustomPacketPayload {
    private static final int MAX_NAME_LENGTH = 128;
    private static final int MAX_MESSAGE_LENGTH = 512;
    private static final int MAX_MESSAGES = 16;

    public static final Type<CircuitBlueprintDownloadPayload> TYPE = new Type<>(Synaxis.id("circuit_blueprint_download"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CircuitBlueprintDownloadPayload> STREAM_CODEC = StreamCodec.ofMember(
            CircuitBlueprintDownloadPayload::write,
            CircuitBlueprintDownloadPayload::read
    );

    public CircuitBlueprintDownloadPayload {
        fileName = fileName == null || fileName.isBlank() ? "compiled_circuit" : fileName;
        // Copying the tag keeps later edits by the caller from changing what this payload sends.
        blueprintTag = blueprintTag == null ? new CompoundTag() : blueprintTag.copy();
        // Null and blank messages are dropped before the limit applies. For example, 20 entries
        // with 3 blank ones leave 17, of which the first 16 are kept.
        messages = List.copyOf(messages == null ? List.of() : messages.stream()
                .filter(message -> message != null && !message.isBlank())
                .limit(MAX_MESSAGES)
                .toList());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(fileName, MAX_NAME_LENGTH);
        buffer.writeNbt(blueprintTag);
        buffer.writeVarInt(messages.size());
        messages.forEach(message -> buffer.writeUtf(message, MAX_MESSAGE_LENGTH));
    }

    private static CircuitBlueprintDownloadPayload read(RegistryFriendlyByteBuf buffer) {
        String fileName = buffer.readUtf(MAX_NAME_LENGTH);
        // If readNbt yields null, the constructor replaces it with an empty tag.
        CompoundTag tag = buffer.readNbt();
        // The count is clamped to 16 instead of rejected, matching the cap the constructor
        // applies.
        int size = Math.min(MAX_MESSAGES, buffer.readVarInt());
        List<String> messages = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            messages.add(buffer.readUtf(MAX_MESSAGE_LENGTH));
        }
        return new CircuitBlueprintDownloadPayload(fileName, tag, messages);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
