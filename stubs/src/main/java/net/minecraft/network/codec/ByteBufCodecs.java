// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: a plain replacement written from this program's callers.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.Function;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.RegistryOps;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stream codecs for the common value types. */
public final class ByteBufCodecs {
    public static final int MAX_INITIAL_COLLECTION_SIZE = 65536;

    private ByteBufCodecs() {
    }

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((b, v) -> b.writeByte(v), ByteBuf::readByte);
    public static final StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((b, v) -> b.writeShort(v), ByteBuf::readShort);
    public static final StreamCodec<ByteBuf, Integer> UNSIGNED_SHORT = StreamCodec.of((b, v) -> b.writeShort(v), ByteBuf::readUnsignedShort);
    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
            (b, v) -> new FriendlyByteBuf(b).writeVarInt(v), b -> new FriendlyByteBuf(b).readVarInt());
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(
            (b, v) -> new FriendlyByteBuf(b).writeVarLong(v), b -> new FriendlyByteBuf(b).readVarLong());
    public static final StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of(
            (b, v) -> new FriendlyByteBuf(b).writeByteArray(v), b -> new FriendlyByteBuf(b).readByteArray());
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);
    public static final StreamCodec<ByteBuf, Tag> TAG = tagCodec(() -> NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA));
    public static final StreamCodec<ByteBuf, Tag> TRUSTED_TAG = tagCodec(NbtAccounter::unlimitedHeap);
    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = compoundTagCodec(
            () -> NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA));
    public static final StreamCodec<ByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = compoundTagCodec(NbtAccounter::unlimitedHeap);
    public static final StreamCodec<ByteBuf, Optional<CompoundTag>> OPTIONAL_COMPOUND_TAG = StreamCodec.of(
            (b, v) -> new FriendlyByteBuf(b).writeNbt(v.orElse(null)),
            b -> Optional.ofNullable(new FriendlyByteBuf(b).readNbt()));
    public static final StreamCodec<ByteBuf, Vector3f> VECTOR3F = StreamCodec.of(
            (b, v) -> new FriendlyByteBuf(b).writeVector3f(v), b -> new FriendlyByteBuf(b).readVector3f());
    public static final StreamCodec<ByteBuf, Quaternionf> QUATERNIONF = StreamCodec.of(
            (b, v) -> new FriendlyByteBuf(b).writeQuaternion(v), b -> new FriendlyByteBuf(b).readQuaternion());

    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, v) -> new FriendlyByteBuf(b).writeUtf(v, maxLength),
                b -> new FriendlyByteBuf(b).readUtf(maxLength));
    }

    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxLength) {
        return StreamCodec.of((b, v) -> {
            if (v.length > maxLength) {
                // This stub throws IllegalStateException for every size check and codec failure,
                // where Minecraft throws Netty's EncoderException when writing and
                // DecoderException when reading, so a catch block for those Netty types will not
                // see these errors.
                throw new IllegalStateException("ByteArray with size " + v.length + " is bigger than allowed " + maxLength);
            }
            new FriendlyByteBuf(b).writeByteArray(v);
        }, b -> new FriendlyByteBuf(b).readByteArray(maxLength));
    }

    public static StreamCodec<ByteBuf, Tag> tagCodec(java.util.function.Supplier<NbtAccounter> accounter) {
        return StreamCodec.of((b, v) -> new FriendlyByteBuf(b).writeNbt(v), b -> {
            Tag tag = new FriendlyByteBuf(b).readNbt(accounter.get());
            // A tag read as null becomes EndTag here, and writing EndTag is allowed, unlike
            // Minecraft, which throws for both with "Expected non-null compound tag".
            return tag == null ? EndTag.INSTANCE : tag;
        });
    }

    public static StreamCodec<ByteBuf, CompoundTag> compoundTagCodec(java.util.function.Supplier<NbtAccounter> accounter) {
        return tagCodec(accounter).map(tag -> {
            if (tag instanceof CompoundTag c) {
                return c;
            }
            throw new IllegalStateException("Not a compound tag: " + tag);
        }, c -> c);
    }

    /** Carries a value through its codec as NBT. */
    public static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return fromCodec(codec, () -> NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA));
    }

    public static <T> StreamCodec<ByteBuf, T> fromCodecTrusted(Codec<T> codec) {
        return fromCodec(codec, NbtAccounter::unlimitedHeap);
    }

    public static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec, java.util.function.Supplier<NbtAccounter> accounter) {
        StreamCodec<ByteBuf, Tag> tags = tagCodec(accounter);
        return new StreamCodec<>() {
            @Override
            public T decode(ByteBuf buffer) {
                Tag tag = tags.decode(buffer);
                return codec.parse(NbtOps.INSTANCE, tag).getOrThrow(
                        message -> new IllegalStateException("Failed to decode: " + message + " " + tag));
            }

            @Override
            public void encode(ByteBuf buffer, T value) {
                Tag tag = codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow(
                        message -> new IllegalStateException("Failed to encode: " + message + " " + value));
                tags.encode(buffer, tag);
            }
        };
    }

    /** Like fromCodec, with the buffer's registries available to the codec. */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return fromCodecWithRegistries(codec, () -> NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA));
    }

    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistriesTrusted(Codec<T> codec) {
        return fromCodecWithRegistries(codec, NbtAccounter::unlimitedHeap);
    }

    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec,
            java.util.function.Supplier<NbtAccounter> accounter) {
        StreamCodec<ByteBuf, Tag> tags = tagCodec(accounter);
        return new StreamCodec<>() {
            private DynamicOps<Tag> ops(RegistryFriendlyByteBuf buffer) {
                // A buffer without registries falls back to plain NbtOps here, unlike Minecraft,
                // which always builds registry ops from the buffer's registry access.
                return buffer.registryAccess() == null ? NbtOps.INSTANCE
                        : RegistryOps.create(NbtOps.INSTANCE, buffer.registryAccess());
            }

            @Override
            public T decode(RegistryFriendlyByteBuf buffer) {
                Tag tag = tags.decode(buffer);
                return codec.parse(ops(buffer), tag).getOrThrow(
                        message -> new IllegalStateException("Failed to decode: " + message + " " + tag));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, T value) {
                Tag tag = codec.encodeStart(ops(buffer), value).getOrThrow(
                        message -> new IllegalStateException("Failed to encode: " + message + " " + value));
                tags.encode(buffer, tag);
            }
        };
    }

    public static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return new StreamCodec<>() {
            @Override
            public Optional<V> decode(B buffer) {
                return buffer.readBoolean() ? Optional.of(codec.decode(buffer)) : Optional.empty();
            }

            @Override
            public void encode(B buffer, Optional<V> value) {
                buffer.writeBoolean(value.isPresent());
                value.ifPresent(v -> codec.encode(buffer, v));
            }
        };
    }

    public static int readCount(ByteBuf buffer, int maxSize) {
        int count = new FriendlyByteBuf(buffer).readVarInt();
        // Minecraft throws DecoderException for an out-of-range count, not IllegalStateException
        // as here.
        if (count < 0 || count > maxSize) {
            throw new IllegalStateException(count + " elements exceeded max size of: " + maxSize);
        }
        return count;
    }

    public static void writeCount(ByteBuf buffer, int count, int maxSize) {
        if (count > maxSize) {
            throw new IllegalStateException(count + " elements exceeded max size of: " + maxSize);
        }
        new FriendlyByteBuf(buffer).writeVarInt(count);
    }

    public static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory,
            StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    public static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory,
            StreamCodec<? super B, V> codec, int maxSize) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                int count = readCount(buffer, maxSize);
                C out = factory.apply(Math.min(count, MAX_INITIAL_COLLECTION_SIZE));
                for (int i = 0; i < count; i++) {
                    out.add(codec.decode(buffer));
                }
                return out;
            }

            @Override
            public void encode(B buffer, C value) {
                writeCount(buffer, value.size(), maxSize);
                for (V v : value) {
                    codec.encode(buffer, v);
                }
            }
        };
    }

    public static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec.CodecOperation<B, V, C> collection(
            IntFunction<C> factory) {
        return codec -> collection(factory, codec);
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> collection(ArrayList::new, codec, maxSize);
    }

    public static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return map(factory, keyCodec, valueCodec, Integer.MAX_VALUE);
    }

    public static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec, int maxSize) {
        return new StreamCodec<>() {
            @Override
            public M decode(B buffer) {
                int count = readCount(buffer, maxSize);
                M out = factory.apply(Math.min(count, MAX_INITIAL_COLLECTION_SIZE));
                for (int i = 0; i < count; i++) {
                    K key = keyCodec.decode(buffer);
                    out.put(key, valueCodec.decode(buffer));
                }
                return out;
            }

            @Override
            public void encode(B buffer, M value) {
                writeCount(buffer, value.size(), maxSize);
                value.forEach((k, v) -> {
                    keyCodec.encode(buffer, k);
                    valueCodec.encode(buffer, v);
                });
            }
        };
    }

    /** An integer id mapped to and from values. */
    public static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, java.util.function.ToIntFunction<T> toId) {
        return VAR_INT.map(byId::apply, toId::applyAsInt);
    }

}
