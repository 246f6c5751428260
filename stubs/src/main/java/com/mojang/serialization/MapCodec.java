// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.MapCodec: a plain replacement written from this program's callers.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * A codec for some entries of a map: a named field, or (from RecordCodecBuilder) all the fields of
 * a record. {@link #codec()} turns it into a codec for the whole map.
 */
public abstract class MapCodec<A> {
    /** Reads the value from the entries of a map (keys are strings). */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Writes the value's entries into output and returns it. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                return self.decode(ops, input).map(to);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(S input, DynamicOps<T> ops, Map<String, T> output) {
                return self.encode(from.apply(input), ops, output);
            }
        };
    }

    /** A codec for a whole map holding these entries. Encoding onto a map prefix adds to it. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapEntries(input).flatMap(entries -> self.decode(ops, entries)).map(value -> Pair.of(value, input));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                DataResult<Map<String, T>> written = self.encode(input, ops, new LinkedHashMap<>());
                return written.flatMap(entries -> {
                    Map<T, T> map = new LinkedHashMap<>();
                    entries.forEach((key, value) -> map.put(ops.createString(key), value));
                    return ops.mergeToMap(prefix, map);
                });
            }

            @Override
            public String toString() {
                return "MapCodec[" + self + "]";
            }
        };
    }

    /** The field name, read and written with the element codec; missing is an error. */
    static <A> MapCodec<A> field(String name, Codec<A> element) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                }
                return element.parse(ops, value).mapError(message -> name + ": " + message);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output) {
                return element.encodeStart(ops, input).map(value -> {
                    output.put(name, value);
                    return output;
                });
            }

            @Override
            public String toString() {
                return name + ": " + element;
            }
        };
    }

    /** The field name, or empty when it is absent; an empty value writes nothing. */
    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> element) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.success(Optional.empty());
                }
                return element.parse(ops, value).map(Optional::of).mapError(message -> name + ": " + message);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> output) {
                if (input == null || input.isEmpty()) {
                    return DataResult.success(output);
                }
                return element.encodeStart(ops, input.get()).map(value -> {
                    output.put(name, value);
                    return output;
                });
            }
        };
    }

    /**
     * The field name, or fallback when it is absent. A present value is always written, even when
     * it equals the fallback; a null value writes nothing.
     */
    static <A> MapCodec<A> optionalField(String name, Codec<A> element, A fallback) {
        return optionalField(name, element).xmap(value -> value.orElse(fallback), Optional::ofNullable);
    }

    @Override
    public String toString() {
        return "MapCodec@" + Integer.toHexString(Objects.hashCode(this));
    }
}
