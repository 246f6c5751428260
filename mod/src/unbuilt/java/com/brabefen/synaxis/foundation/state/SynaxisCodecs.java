/*
 * Shared codecs for state keys: registry-buffer stream codecs for primitives, strings and byte
 * arrays, a Codec and a stream codec for NBT compounds, a zero-byte codec for Unit, and a bridge
 * that turns a Codec into a registry-aware stream codec.
 */
package com.brabefen.synaxis.foundation.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.brabefen.synaxis.foundation.ui.Unit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class SynaxisCodecs {
	private SynaxisCodecs() {
	}

	/**
	 * cast() only retypes the buffer parameter, so these plain ByteBuf codecs can be used where a
	 * RegistryFriendlyByteBuf codec is required.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, Boolean> BOOL = ByteBufCodecs.BOOL.cast();
	public static final StreamCodec<RegistryFriendlyByteBuf, Integer> INT = ByteBufCodecs.INT.cast();
	public static final StreamCodec<RegistryFriendlyByteBuf, Long> VAR_LONG = ByteBufCodecs.VAR_LONG.cast();
	public static final StreamCodec<RegistryFriendlyByteBuf, Float> FLOAT = ByteBufCodecs.FLOAT.cast();
	public static final StreamCodec<RegistryFriendlyByteBuf, Double> DOUBLE = ByteBufCodecs.DOUBLE.cast();
	public static final StreamCodec<RegistryFriendlyByteBuf, String> STRING = ByteBufCodecs.STRING_UTF8.cast();
	public static final StreamCodec<RegistryFriendlyByteBuf, byte[]> BYTE_ARRAY = ByteBufCodecs.BYTE_ARRAY.cast();

	/**
	 * PASSTHROUGH hands over a Dynamic in whatever ops the caller uses; decoding converts it to
	 * NBT and turns any non-compound into an empty compound. Both directions copy, so the decoded
	 * tag and the source tag are separate objects, and a null encodes as an empty compound.
	 */
	public static final Codec<CompoundTag> COMPOUND_TAG_CODEC = Codec.PASSTHROUGH.xmap(
		dynamic -> {
			Tag tag = (Tag) dynamic.convert((DynamicOps) NbtOps.INSTANCE).getValue();
			return tag instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
		},
		tag -> new Dynamic<>(NbtOps.INSTANCE, tag == null ? new CompoundTag() : tag.copy())
	);

	/**
	 * Null becomes an empty compound on both write and read, so decode never returns null.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CompoundTag> COMPOUND_TAG = new StreamCodec<>() {
		@Override
		public CompoundTag decode(RegistryFriendlyByteBuf buffer) {
			CompoundTag tag = buffer.readNbt();
			return tag == null ? new CompoundTag() : tag;
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buffer, CompoundTag value) {
			buffer.writeNbt(value == null ? new CompoundTag() : value);
		}
	};

	/**
	 * Writes no bytes and decodes to the shared Unit.INSTANCE every time, so a Unit field adds
	 * nothing to a delta's payload.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, Unit> UNIT = new StreamCodec<>() {
		@Override
		public Unit decode(RegistryFriendlyByteBuf buffer) {
			return Unit.INSTANCE;
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buffer, Unit value) {
		}
	};

	public static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodec(Codec<T> codec) {
		return ByteBufCodecs.fromCodecWithRegistries(codec);
	}
}
