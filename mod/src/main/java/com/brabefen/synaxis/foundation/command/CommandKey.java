/*
 * Pairs a command id with the stream codec that decodes its payload; neither may be null.
 */
package com.brabefen.synaxis.foundation.command;

import com.brabefen.synaxis.foundation.state.StateKey;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public record CommandKey<T>(ResourceLocation id, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
    public CommandKey {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(codec, "codec");
    }

    public static <T> CommandKey<T> of(ResourceLocation id, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        return new CommandKey<>(id, codec);
    }

    /**
     * Reuses the state key's network codec, so the command's value type is exactly the field's
     * type, as registerSetField requires.
     */
    public static <T> CommandKey<T> fromState(ResourceLocation id, StateKey<T> stateKey) {
        return new CommandKey<>(id, stateKey.networkCodec());
    }
}
