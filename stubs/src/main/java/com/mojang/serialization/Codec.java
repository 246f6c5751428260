// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec: a plain replacement written from this program's callers.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Turns a value of type A into a value of any format (given by its DynamicOps) and back.
 * Implement {@link #decode} and {@link #encode}; the rest is built on those two.
 */
public interface Codec<A> {
    /** Reads a value from input; the pair's second part is what is left of the input. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    /** Writes input onto prefix (ops.empty() for a fresh value). */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(value -> DataResult.success(to.apply(value)), value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(value -> DataResult.success(to.apply(value)), from);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(pair -> to.apply(pair.getFirst()).map(value -> Pair.of((S) value, pair.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(value -> self.encode(value, ops, prefix));
            }

            @Override
            public String toString() {
                return self + "[mapped]";
            }
        };
    }

    /** Both directions pass the value through check; an error result stops the encode or decode. */
    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> values = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(item -> element.parse(ops, item).resultOrPartial(errors::add).ifPresent(values::add));
                    if (!errors.isEmpty()) {
                        return DataResult.error(() -> "List elements failed: " + errors, Pair.of(List.copyOf(values), input));
                    }
                    return DataResult.success(Pair.of(List.copyOf(values), input));
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> values = new ArrayList<>();
                for (A item : input) {
                    DataResult<T> encoded = element.encodeStart(ops, item);
                    if (encoded.isError()) {
                        String message = encoded.errorMessage().orElse("");
                        return DataResult.error(() -> "List element failed: " + message);
                    }
                    values.add(encoded.result().orElse(ops.empty()));
                }
                return DataResult.success(ops.createList(values.stream()));
            }

            @Override
            public String toString() {
                return "List[" + element + "]";
            }
        };
    }

    /** This codec as the value of the map entry name; the entry must be present. */
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    /** This codec as the value of the map entry name, or empty when the entry is absent. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    /** This codec as the value of the map entry name, or fallback when the entry is absent. */
    default MapCodec<A> optionalFieldOf(String name, A fallback) {
        return MapCodec.optionalField(name, this, fallback);
    }

    /** Always decodes to value and encodes to an empty map. */
    static <A> Codec<A> unit(A value) {
        return unit(() -> value);
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return DataResult.success(Pair.of(value.get(), input));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return DataResult.success(ops.emptyMap());
            }

            @Override
            public String toString() {
                return "Unit[" + value.get() + "]";
            }
        };
    }

    Codec<Boolean> BOOL = new PrimitiveCodec<>("Bool") {
        @Override
        <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        <T> T write(DynamicOps<T> ops, Boolean value) {
            return ops.createBoolean(value);
        }
    };

    Codec<Integer> INT = new PrimitiveCodec<>("Int") {
        @Override
        <T> DataResult<Integer> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }

        @Override
        <T> T write(DynamicOps<T> ops, Integer value) {
            return ops.createInt(value);
        }
    };

    Codec<Long> LONG = new PrimitiveCodec<>("Long") {
        @Override
        <T> DataResult<Long> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }

        @Override
        <T> T write(DynamicOps<T> ops, Long value) {
            return ops.createLong(value);
        }
    };

    Codec<Float> FLOAT = new PrimitiveCodec<>("Float") {
        @Override
        <T> DataResult<Float> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }

        @Override
        <T> T write(DynamicOps<T> ops, Float value) {
            return ops.createFloat(value);
        }
    };

    Codec<Double> DOUBLE = new PrimitiveCodec<>("Double") {
        @Override
        <T> DataResult<Double> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }

        @Override
        <T> T write(DynamicOps<T> ops, Double value) {
            return ops.createDouble(value);
        }
    };

    Codec<String> STRING = new PrimitiveCodec<>("String") {
        @Override
        <T> DataResult<String> read(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        @Override
        <T> T write(DynamicOps<T> ops, String value) {
            return ops.createString(value);
        }
    };

    /** Keeps the input as it is, with its format; encoding converts it into the target format. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            if (input == null) {
                return DataResult.error(() -> "Null dynamic");
            }
            return DataResult.success(input.convert(ops).getValue());
        }

        @Override
        public String toString() {
            return "Passthrough";
        }
    };
}
