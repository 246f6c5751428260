/*
 * Names one typed piece of block-entity state and bundles the Codec used to save it, the stream
 * codec used to send it, and a fallback value. Each factory pairs a standard Codec with the
 * matching ByteBufCodecs entry. cast widens that entry to the registry-aware buffer type the
 * record expects.
 */
package com.brabefen.synaxis.foundation.state;

import com.mojang.serialization.Codec;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public record StateKey<T>(
        ResourceLocation id,
        Codec<T> persistentCodec,
        StreamCodec<RegistryFriendlyByteBuf, T> networkCodec,
        T fallback
)
{
    public StateKey
    {
        // All four components are required. The fallback in particular must be non-null because
        // StateField.get returns it in place of a null read.
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(persistentCodec, "persistentCodec");
        Objects.requireNonNull(networkCodec, "networkCodec");
        Objects.requireNonNull(fallback, "fallback");
    }

    public static <T> StateKey<T> of(
            ResourceLocation id,
            Codec<T> persistentCodec,
            StreamCodec<RegistryFriendlyByteBuf, T> networkCodec,
            T fallback
    )
    {
        return new StateKey<>(id, persistentCodec, networkCodec, fallback);
    }

    public static <T> StateKey<T> codec(ResourceLocation id, Codec<T> codec, T fallback)
    {
        // Derives the network form from the persistent codec, so any type with a Codec can be
        // synced without a hand-written stream codec.
        return of(id, codec, ByteBufCodecs.fromCodecWithRegistries(codec), fallback);
    }

    public static StateKey<Boolean> bool(ResourceLocation id, boolean fallback)
    {
        return of(id, Codec.BOOL, ByteBufCodecs.BOOL.cast(), fallback);
    }

    public static StateKey<Integer> integer(ResourceLocation id, int fallback)
    {
        return of(id, Codec.INT, ByteBufCodecs.INT.cast(), fallback);
    }

    public static StateKey<Long> longKey(ResourceLocation id, long fallback)
    {
        // Longs travel as a variable-length long, unlike the fixed-width int, float and double
        // keys.
        return of(id, Codec.LONG, ByteBufCodecs.VAR_LONG.cast(), fallback);
    }

    public static StateKey<Float> floatKey(ResourceLocation id, float fallback)
    {
        return of(id, Codec.FLOAT, ByteBufCodecs.FLOAT.cast(), fallback);
    }

    public static StateKey<Double> doubleKey(ResourceLocation id, double fallback)
    {
        return of(id, Codec.DOUBLE, ByteBufCodecs.DOUBLE.cast(), fallback);
    }

    public static StateKey<String> string(ResourceLocation id, String fallback)
    {
        return of(id, Codec.STRING, ByteBufCodecs.STRING_UTF8.cast(), fallback);
    }

    public static StateKey<BlockPos> blockPos(ResourceLocation id, BlockPos fallback)
    {
        return of(id, BlockPos.CODEC, BlockPos.STREAM_CODEC.cast(), fallback);
    }

    public static StateKey<UUID> uuid(ResourceLocation id, UUID fallback)
    {
        return of(id, UUIDUtil.CODEC, UUIDUtil.STREAM_CODEC.cast(), fallback);
    }
}
