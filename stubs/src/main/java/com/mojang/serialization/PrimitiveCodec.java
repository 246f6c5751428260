// Stand-in for Mojang DataFixerUpper's primitive codecs (Codec.INT, Codec.STRING ...): a plain replacement written from this program's callers.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

/**
 * A codec for one plain value (number, boolean or string): nothing of the input is left over.
 */
abstract class PrimitiveCodec<A> implements Codec<A> {
    private final String name;

    PrimitiveCodec(String name) {
        this.name = name;
    }

    abstract <T> DataResult<A> read(DynamicOps<T> ops, T input);

    abstract <T> T write(DynamicOps<T> ops, A value);

    @Override
    public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
        return read(ops, input).map(value -> Pair.of(value, ops.empty()));
    }

    @Override
    public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
        if (input == null) {
            return DataResult.error(() -> "Null " + name);
        }
        return DataResult.success(write(ops, input));
    }

    @Override
    public String toString() {
        return name;
    }
}
