// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Dynamic: a plain replacement written from this program's callers.
package com.mojang.serialization;

import java.util.Objects;

/**
 * A value together with the format (ops) it is written in.
 */
public final class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = Objects.requireNonNull(ops, "ops");
        this.value = value == null ? ops.empty() : value;
    }

    public Dynamic(DynamicOps<T> ops) {
        this(ops, ops.empty());
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    /** The same value rebuilt in another format. */
    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Dynamic<?> dynamic && ops == dynamic.ops && Objects.equals(value, dynamic.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ops, value);
    }

    @Override
    public String toString() {
        return "Dynamic[" + value + "]";
    }
}
