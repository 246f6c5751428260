/*
 * Identifies one kind of UI session data by id and carries the stream codec that writes its value
 * on the server and reads it back on the client; both fields are required and null-checked.
 */
package com.brabefen.synaxis.foundation.ui.session;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public record UiSessionType<T>(
    net.minecraft.resources.ResourceLocation id,
    StreamCodec<RegistryFriendlyByteBuf, T> codec
) {
    public UiSessionType {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(codec, "codec");
    }

    public static <T> UiSessionType<T> of(
        net.minecraft.resources.ResourceLocation id,
        StreamCodec<RegistryFriendlyByteBuf, T> codec
    ) {
        return new UiSessionType<>(id, codec);
    }
}
