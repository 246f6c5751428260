/*
 * Supplies the codecs the state layer uses for network and NBT data. Stock ByteBufCodecs are
 * widened to RegistryFriendlyByteBuf, and the compound-tag codecs turn null or wrong input into an
 * empty compound. The chunked string Codec encodes by measuring the UTF-8 size: strings up to the
 * inline size stay a plain StringTag, and longer ones become a compound whose chunk list comes
 * from splitUtf8Chunks. Decoding accepts either form, joins the chunks, checks the stored byte
 * length and then the caller's limit. longUtf8String is the network counterpart, sending the
 * string as a length-prefixed byte array with the same kind of cap.
 */
package com.brabefen.synaxis.foundation.state;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.brabefen.synaxis.foundation.ui.Unit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class SynaxisCodecs {
    /**
     * 30 * 1024 = 30720 UTF-8 bytes. Strings up to this size are stored inline, and longer ones
     * are split into chunks of at most this size, which keeps each StringTag well below NBT's
     * 65535-byte string limit.
     */
    private static final int NBT_STRING_INLINE_UTF8_BYTES = 30 * 1024;
    private static final int NBT_STRING_CHUNK_UTF8_BYTES = 30 * 1024;
    /**
     * Written into every chunked compound and required on decode; a compound without this exact
     * marker fails.
     */
    private static final String CHUNKED_STRING_FORMAT = "synaxis:chunked_utf8_string";
    private static final String KEY_FORMAT = "format";
    private static final String KEY_BYTE_LENGTH = "byte_length";
    private static final String KEY_CHUNKS = "chunks";

    private SynaxisCodecs() {
    }

    /**
     * cast() lets these plain ByteBuf codecs compose with codecs that need the registry-aware
     * buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Boolean> BOOL = ByteBufCodecs.BOOL.cast();
    public static final StreamCodec<RegistryFriendlyByteBuf, Integer> INT = ByteBufCodecs.INT.cast();
    public static final StreamCodec<RegistryFriendlyByteBuf, Long> VAR_LONG = ByteBufCodecs.VAR_LONG.cast();
    public static final StreamCodec<RegistryFriendlyByteBuf, Float> FLOAT = ByteBufCodecs.FLOAT.cast();
    public static final StreamCodec<RegistryFriendlyByteBuf, Double> DOUBLE = ByteBufCodecs.DOUBLE.cast();
    public static final StreamCodec<RegistryFriendlyByteBuf, String> STRING = ByteBufCodecs.STRING_UTF8.cast();
    public static final StreamCodec<RegistryFriendlyByteBuf, byte[]> BYTE_ARRAY = ByteBufCodecs.BYTE_ARRAY.cast();
    /**
     * Goes through a Dynamic converted to NBT. A non-compound input decodes to an empty compound
     * instead of an error, and both directions copy, so the caller's tag is never shared with the
     * result.
     */
    public static final Codec<CompoundTag> COMPOUND_TAG_CODEC = Codec.PASSTHROUGH.xmap(
            dynamic -> {
                Tag tag = dynamic.convert(NbtOps.INSTANCE).getValue();
                return tag instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
            },
            tag -> new Dynamic<>(NbtOps.INSTANCE, tag == null ? new CompoundTag() : tag.copy())
    );
    /**
     * Null is mapped to an empty compound on both sides, so a decoded value is never null.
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
     * Writes nothing and reads nothing; decode always yields the singleton.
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

    /**
     * maxBytes limits the UTF-8 size on both encode and decode and must be at least 1.
     */
    public static Codec<String> chunkedUtf8String(int maxBytes) {
        if (maxBytes <= 0) {
            throw new IllegalArgumentException("Chunked UTF-8 string max bytes must be positive");
        }
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) {
                // Converting to NBT first lets the same tag logic serve any DynamicOps, JSON
                // included.
                Tag tag = new Dynamic<>(ops, input).convert(NbtOps.INSTANCE).getValue();
                return decodeChunkedUtf8String(tag, maxBytes).map(value -> Pair.of(value, input));
            }

            @Override
            public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) {
                // Null is encoded as an empty string.
                String value = input == null ? "" : input;
                int byteLength = utf8Length(value);
                if (byteLength > maxBytes) {
                    return DataResult.error(() -> "String exceeds chunked UTF-8 NBT limit (" + byteLength + " > " + maxBytes + " bytes)");
                }
                // An ASCII string of 20000 bytes stays a StringTag. One of 70000 bytes, with a
                // limit of at least that, becomes a compound with chunks of 30720, 30720 and 8560
                // bytes, and the result is then converted into the caller's ops.
                Tag tag = byteLength <= NBT_STRING_INLINE_UTF8_BYTES ? StringTag.valueOf(value) : encodeChunkedUtf8String(value, byteLength);
                return DataResult.success(new Dynamic<>(NbtOps.INSTANCE, tag).convert(ops).getValue());
            }
        };
    }

    /**
     * Unlike the NBT codec, this one sends a single byte array, and an oversize string makes
     * encode throw instead of returning an error result.
     */
    public static StreamCodec<RegistryFriendlyByteBuf, String> longUtf8String(int maxBytes) {
        if (maxBytes <= 0) {
            throw new IllegalArgumentException("Long UTF-8 string max bytes must be positive");
        }
        return new StreamCodec<>() {
            @Override
            public String decode(RegistryFriendlyByteBuf buffer) {
                // readByteArray(maxBytes) rejects a length prefix above the limit before reading,
                // and invalid UTF-8 turns into replacement characters.
                return new String(buffer.readByteArray(maxBytes), StandardCharsets.UTF_8);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, String value) {
                byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
                if (bytes.length > maxBytes) {
                    throw new IllegalArgumentException("String exceeds long UTF-8 network limit (" + bytes.length + " > " + maxBytes + " bytes)");
                }
                buffer.writeByteArray(bytes);
            }
        };
    }

    /**
     * Only a StringTag or a marked compound is accepted, and any other tag type is an error.
     */
    private static DataResult<String> decodeChunkedUtf8String(Tag tag, int maxBytes) {
        if (tag instanceof StringTag stringTag) {
            return validateChunkedUtf8String(stringTag.getAsString(), maxBytes);
        }
        if (tag instanceof CompoundTag compound) {
            if (!compound.contains(KEY_FORMAT, Tag.TAG_STRING) || !CHUNKED_STRING_FORMAT.equals(compound.getString(KEY_FORMAT))) {
                return DataResult.error(() -> "Unknown chunked string format");
            }
            if (!compound.contains(KEY_CHUNKS, Tag.TAG_LIST)) {
                return DataResult.error(() -> "Chunked string is missing chunks");
            }
            if (!compound.contains(KEY_BYTE_LENGTH, Tag.TAG_INT)) {
                return DataResult.error(() -> "Chunked string is missing byte length");
            }
            // Asking for string elements gives an empty list when the stored list holds another
            // tag type, which then fails the byte-length check below unless the stored length is
            // 0.
            ListTag chunks = compound.getList(KEY_CHUNKS, Tag.TAG_STRING);
            StringBuilder builder = new StringBuilder();
            for (Tag chunk : chunks) {
                builder.append(chunk.getAsString());
            }
            String value = builder.toString();
            int byteLength = utf8Length(value);
            // Recounting the joined text catches lost, extra or changed chunks, e.g. a stored
            // 70000 against a rebuilt 61440.
            if (compound.getInt(KEY_BYTE_LENGTH) != byteLength) {
                return DataResult.error(() -> "Chunked string byte length mismatch");
            }
            // The stored length may be consistent yet still above this reader's maxBytes, so the
            // limit is checked again.
            return validateChunkedUtf8String(value, maxBytes);
        }
        return DataResult.error(() -> "Expected string or chunked string compound, got " + tag.getType().getName());
    }

    private static DataResult<String> validateChunkedUtf8String(String value, int maxBytes) {
        String safe = value == null ? "" : value;
        int byteLength = utf8Length(safe);
        if (byteLength > maxBytes) {
            return DataResult.error(() -> "String exceeds chunked UTF-8 NBT limit (" + byteLength + " > " + maxBytes + " bytes)");
        }
        return DataResult.success(safe);
    }

    /**
     * Resulting layout: format marker, total UTF-8 byte length, and a list of string chunks in
     * order.
     */
    private static CompoundTag encodeChunkedUtf8String(String value, int byteLength) {
        CompoundTag tag = new CompoundTag();
        ListTag chunks = new ListTag();
        for (String chunk : splitUtf8Chunks(value, NBT_STRING_CHUNK_UTF8_BYTES)) {
            chunks.add(StringTag.valueOf(chunk));
        }
        tag.putString(KEY_FORMAT, CHUNKED_STRING_FORMAT);
        tag.putInt(KEY_BYTE_LENGTH, byteLength);
        tag.put(KEY_CHUNKS, chunks);
        return tag;
    }

    /**
     * Splits greedily by code point, so surrogate pairs and multi-byte sequences stay whole. The
     * bytes > 0 guard puts at least one code point in each chunk, and the minimum of 4 makes room
     * for the widest one. With maxChunkBytes 4, "aé€" gives "aé" (3 bytes) and then "€", because
     * adding 3 more bytes would make 6. An empty input yields a single empty chunk.
     */
    private static List<String> splitUtf8Chunks(String value, int maxChunkBytes) {
        if (maxChunkBytes < 4) {
            throw new IllegalArgumentException("UTF-8 chunk byte size must fit a code point");
        }
        List<String> chunks = new ArrayList<>();
        int start = 0;
        int bytes = 0;
        int index = 0;
        while (index < value.length()) {
            int codePoint = value.codePointAt(index);
            int nextIndex = index + Character.charCount(codePoint);
            int codePointBytes = utf8CodePointLength(codePoint);
            // Flushes the current chunk before the code point that would overflow it, and that
            // code point starts the next chunk.
            if (bytes > 0 && bytes + codePointBytes > maxChunkBytes) {
                chunks.add(value.substring(start, index));
                start = index;
                bytes = 0;
            }
            bytes += codePointBytes;
            index = nextIndex;
        }
        // The final chunk is added after the loop because the loop only flushes when the next code
        // point overflows.
        chunks.add(value.substring(start));
        return chunks;
    }

    /**
     * Null counts as zero bytes.
     */
    private static int utf8Length(String value) {
        String safe = value == null ? "" : value;
        return safe.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Thresholds follow UTF-8's 1-, 2-, 3- and 4-byte ranges: up to U+007F, U+07FF, U+FFFF, and
     * beyond.
     */
    private static int utf8CodePointLength(int codePoint) {
        if (codePoint <= 0x7F) {
            return 1;
        }
        if (codePoint <= 0x7FF) {
            return 2;
        }
        if (codePoint <= 0xFFFF) {
            return 3;
        }
        return 4;
    }
}
