// Stand-in for Registrate's com.tterrag.registrate.util.nullness.NonNullSupplier: a plain replacement written from this program's callers.
package com.tterrag.registrate.util.nullness;

import java.util.Objects;
import java.util.function.Supplier;

@FunctionalInterface
public interface NonNullSupplier<T> extends Supplier<T> {

    @Override
    T get();

    /** Calls the supplier once, on the first get(), and hands back that same value afterwards. */
    static <T> NonNullSupplier<T> lazy(Supplier<T> supplier) {
        Objects.requireNonNull(supplier, "supplier");
        return new NonNullSupplier<>() {
            private T value;
            private boolean done;

            @Override
            public synchronized T get() {
                if (!done) {
                    value = Objects.requireNonNull(supplier.get(), "lazy supplier returned null");
                    done = true;
                }
                return value;
            }
        };
    }

    static <T> NonNullSupplier<T> of(Supplier<T> supplier) {
        return () -> Objects.requireNonNull(supplier.get(), "supplier returned null");
    }
}
