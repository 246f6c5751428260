// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: a plain replacement written from this program's callers.
package net.minecraft.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** A value with a stable text name, used by codecs and block state properties. */
public interface StringRepresentable {
    String getSerializedName();

    /** A codec writing each constant as its serialized name. */
    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return new EnumCodec<>(values.get(), Function.identity());
    }

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnumWithMapping(Supplier<E[]> values,
            Function<String, String> keyMapper) {
        return new EnumCodec<>(values.get(), keyMapper);
    }

    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final Map<String, E> byName = new LinkedHashMap<>();
        private final Function<String, String> keyMapper;

        public EnumCodec(E[] values, Function<String, String> keyMapper) {
            this.keyMapper = keyMapper;
            for (E value : values) {
                byName.put(keyMapper.apply(value.getSerializedName()), value);
            }
        }

        public E byName(String name) {
            return name == null ? null : byName.get(keyMapper.apply(name));
        }

        public E byName(String name, E fallback) {
            E value = byName(name);
            return value != null ? value : fallback;
        }

        @Override
        public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
            // Only a string name is decoded here, while Minecraft's enum codec also reads and
            // writes the constant's ordinal as an int when the ops compress maps.
            return ops.getStringValue(input).flatMap(name -> {
                E value = byName(name);
                return value != null ? DataResult.success(Pair.of(value, ops.empty()))
                        : DataResult.error(() -> "Unknown element name: " + name);
            });
        }

        @Override
        public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(keyMapper.apply(input.getSerializedName())));
        }

        @Override
        public String toString() {
            return "EnumCodec" + byName.keySet();
        }
    }
}
